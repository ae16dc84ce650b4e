/*
 * Sends password reminder and change requests as key-value sets, where the setter mode picks the
 * server operation: edit means remindpassword, and any other mode means changepassword.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.PasswordReminder;
import com.jalvatra.geoop.api.Setter;
import com.jalvatra.geoop.api.SetterResult;

public class ApiPasswordReminder extends BaseKeyValueSetter implements PasswordReminder {

    @Override
    public SetterResult<String> changePassword(String aNewPassword, String aEmail, String aNewPasswordConfirm) {

        Values values = new Values();

        values.put("newpassword", aNewPassword);
        values.put("confirmnew", aNewPasswordConfirm);
        values.put("email", aEmail);

        // MODE_ADD falls to the default branch of getOperation, so this sends changepassword.
        return set(values, Setter.MODE_ADD);
    }

    @Override
    public SetterResult<String> resetPassword(String aEmail, String aNumber) {
        Values values = new Values();

        values.put("email", aEmail);
        values.put("to_mobile", aNumber);

        // MODE_EDIT is the only mode mapped to remindpassword, sent with the email and the mobile
        // number.
        return set(values, Setter.MODE_EDIT);
    }

    @Override
    public String getOperation(int mode) {
        String operation = null;

        switch (mode)
        {
            case Setter.MODE_EDIT:
                operation = "remindpassword";
                break;
            default:
                operation = "changepassword";
                break;
        }

        return operation;
    }
}
