/*
 * Rejects every input and always returns null from getErrorMessage, so a failed check comes with
 * no message.
 */
package com.jalvatra.geoopmobee.utils.validator;

import java.util.HashMap;

public class PasswordValidator extends AbstractValidator<String> {

    public PasswordValidator(HashMap<String, Object> options) {
        super(options);
    }

    public PasswordValidator() {
    }


    @Override
    public boolean validate(String input) {
        return false;
    }

    @Override
    public String getErrorMessage(Object... params) {
        return null;
    }
}
