/*
 * Asks the server to reset the password for the email in a PasswordChangeRequest, sending the
 * mobile-delivery choice as the text "true" or "false". A non-null setter result is passed to the
 * legacy notification handler and turned into a success or failure page result according to its
 * code. A null result becomes a generic failure. Any exception shows a network-error notification
 * and is then rethrown.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.PasswordChangeRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;

public class RequestPasswordChangeCommand extends PagedAction implements INetworkCommand {

    private final PasswordChangeRequest _passwordChangeRequest;

    public RequestPasswordChangeCommand(PasswordChangeRequest passwordChangeRequest){
        _passwordChangeRequest = passwordChangeRequest;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        ActionPageResult actionPageResult;
        try {
            String sendToMobile = _passwordChangeRequest.shouldSendToMobile() ? "true" : "false";
            SetterResult<String> passwordReminderResetter = WebApi.getPasswordReminder().resetPassword(_passwordChangeRequest.getEmail(), sendToMobile);
            if(passwordReminderResetter != null) {
                new EndpointLegacyApiNotificationHandler().handle(passwordReminderResetter);
                // The double negation reduces to code == RESULT_OK.
                boolean success = !(passwordReminderResetter.getCode() != SetterResult.ResultCode.RESULT_OK);
                actionPageResult = ActionPageResult.getActionPageResultFromSuccessBoolean(passwordReminderResetter.getMessage(), passwordReminderResetter.getCode().getValue(), success, false);
            } else {
                actionPageResult = new ActionPageResultFailure("An unexpected error occurred while performing request.", true);
            }
            return actionPageResult;
        } catch (Exception e){
            GopNotificationManager.displayNotification(InfoNotificationUtils.apiNetworkErrorNotification());
            throw e;
        }
    }
}
