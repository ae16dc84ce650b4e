/*
 * Sends an email about a note through the legacy API. execute builds a parameter map from the
 * SendEmailInstructions and SendEmailDetails. sendEmail turns the getter's item or error into one
 * SetterResult, and handleResult shows notifications and messages and, on RESULT_OK, dispatches a
 * notes refresh. The boolean from handleResult chooses between a fixed success message and a
 * failure that carries the result code.
 */
package com.jalvatra.geoopmobee.api.v2.service.email;

import android.text.TextUtils;

import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.SendEmailDetails;
import com.jalvatra.geoopmobee.api.v2.models.SendEmailInstructions;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.notes.RetrieveNotesAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.HashMap;

public class SendEmailCommandAction extends PagedAction implements INetworkCommand {

    private final SendEmailInstructions _sendEmailInstructions;
    private final SendEmailDetails _emailDetails;

    public SendEmailCommandAction(SendEmailInstructions sendEmailInstructions, SendEmailDetails emailDetails){
        _sendEmailInstructions = sendEmailInstructions;
        _emailDetails = emailDetails;
    }

    /**
     * entity, noteid, to and sendcopy are always set. jobid is added only when a job is attached,
     * and subject, email_address and body only when TextUtils.isEmpty is false. Null and empty
     * strings are therefore left out; for example, a blank subject sends no subject key at all.
     */
    private HashMap<String, String> getParameters(){
        HashMap<String, String> sendEmailParameters = new HashMap<>();
        sendEmailParameters.put("entity", _sendEmailInstructions.getEntityType());
        Job job = _sendEmailInstructions.getJob();
        if(job != null) sendEmailParameters.put("jobid", String.valueOf(job.getId()));
        sendEmailParameters.put("noteid", String.valueOf(_sendEmailInstructions.getNoteId()));
        sendEmailParameters.put("to", _sendEmailInstructions.getSendType());
        String subject = _emailDetails.getSubject();
        if(!TextUtils.isEmpty(subject)) sendEmailParameters.put("subject", subject);
        String emailAddress = _emailDetails.getEmailAddress();
        if(!TextUtils.isEmpty(emailAddress)) sendEmailParameters.put("email_address", emailAddress);
        sendEmailParameters.put("sendcopy", String.valueOf(_emailDetails.shouldCCSelf()));
        String message = _emailDetails.getMessage();
        if(!TextUtils.isEmpty(message)) sendEmailParameters.put("body", message);
        return sendEmailParameters;
    }

    /**
     * Returns true only for RESULT_OK, after showing the server message and starting a
     * RetrieveNotesAction for the job id (0 when no job is set). DATA_FORMAT is sent to the bug
     * tracker and FROM_SERVER shows the message; those two and every other code return false. A
     * null result returns false before any notification is handled.
     */
    private boolean handleResult(SetterResult<String> sendfileResult) throws Exception{
        if(sendfileResult == null) return false;
        new EndpointLegacyApiNotificationHandler().handle(sendfileResult);
        switch (sendfileResult.getCode()) {
            case RESULT_OK:
                Utils.say(sendfileResult.getMessage());
                RetrieveNotesAction retrieveNotesAction = new RetrieveNotesAction(_sendEmailInstructions.getJob() != null ? _sendEmailInstructions.getJob().getId() : 0L);
                retrieveNotesAction.dispatchAction();
                return true;
            case DATA_FORMAT:
                GeoopApplication.getBugTraker().logAndSendError("SendPdfOperation", sendfileResult.getMessage());
                break;
            case FROM_SERVER:
                Utils.say(sendfileResult.getMessage());
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Reduces three outcomes to one non-null SetterResult. With an item and no error, it uses the
     * getter's next item. With an error, it builds a result from the GetterError's code, id and
     * message. In every other case it builds a DATA_FORMAT failure with a fixed message.
     */
    private SetterResult<String> sendEmail(HashMap<String, String> sendEmailParameters){
        Getter<SetterResult<String>> sendfileGetter = WebApi.sendEmail(sendEmailParameters);
        SetterResult<String> sendfileResult;
        if(!sendfileGetter.hasNext() || sendfileGetter.getError() != null){
            sendfileResult = null;
            if(sendfileGetter.getError() != null){
                GetterError sendFileGetterError = sendfileGetter.getError();
                sendfileResult = new SetterResult<>("Failed", sendFileGetterError.getCode(), sendFileGetterError.getId(), sendFileGetterError.getMessage());
            }
        }
        else sendfileResult = sendfileGetter.next();
        // Covers a getter that has no item and no error, and a next() that yields null.
        if(sendfileResult == null) sendfileResult = new SetterResult<>("Failed", SetterResult.ResultCode.DATA_FORMAT, 0, "Error: Unable to send email.");

        return sendfileResult;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        HashMap<String, String> sendEmailParameters = getParameters();
        SetterResult<String> setterResult = sendEmail(sendEmailParameters);
        boolean success = handleResult(setterResult);
        ActionPageResult actionPageResult;
        if(success) actionPageResult = new ActionPageResultSuccess("Email successfully sent.", true);
        else actionPageResult = new ActionPageResultFailure("An unexpected error occurred while performing request.", setterResult.getCode().getValue(), true);

        return actionPageResult;
    }
}
