/*
 * Sends every locally stored SMS whose sync_status is 2 through the legacy SMS setter and updates
 * the local table according to each reply. execute loads the pending rows and calls sendSms on
 * each in turn. A sent message is marked synchronised, counted in numSent and announced with the
 * server's text. Communication and format errors leave the row for a later run, an authentication
 * error removes the account, and other codes delete the row. createResult turns numSent into a
 * success result.
 */
package com.jalvatra.geoopmobee.api.v2.service.sms;

import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoop.api.Entity;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.Sms;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

public class SendSMSCommand extends PagedAction implements INetworkCommand {
    /**
     * Kept on the instance and not reset in execute, so the count covers every execute call on
     * this object.
     */
    private int numSent = 0;

    private ActionPageResult createResult() {
        if (numSent == 0) {
            // An empty queue is still a success, built without the true flag that is passed when
            // messages were sent.
            return new ActionPageResultSuccess("No messages to send.");
        } else {
            // numSent 1 gives "Message successfully send" and 3 gives "Messages successfully
            // send"; the empty-string branches are not reached because numSent is positive here.
            String messages = (numSent > 1 ? "Messages" : numSent > 0 ? "Message" : "");
            String wereSentMessage = (numSent > 0 ? "send" : "");
            return new ActionPageResultSuccess(messages + " successfully " + wereSentMessage, true);
        }
    }

    private void sendSms(final Sms sms, IObservableDao<Sms> dao) throws SQLException {
        Entity smsEntity = Sms.convertToLegacyEntity(sms);
        SetterResult<String> smsResult = WebApi.getSMSSetter().set(smsEntity.getValues(), 0);

        switch (smsResult.getCode()) {
            case RESULT_OK:
                // 0 marks the message as synchronised
                sms.setSynchStatus(0);
                int updated = dao.update(sms);
                Ln.d("sendSms --> updated: " + updated);
                // Only a row the DAO actually updated is counted; if nothing was updated, the row
                // is deleted and the mismatch is reported to the bug tracker.
                if (updated > 0) {
                    numSent++;
                    String msg = smsResult.getMessage();
                    if (msg == null) {
                        msg = "Message was successfully sent";
                    }
                    Utils.say(msg);
                } else {
                    int deleted = dao.delete(sms);
                    Utils.say("sendSms --> deleted: " + deleted);
                    GeoopApplication.getBugTraker().logAndSendError("sendSms", "RESULT_OK - deleted: " + deleted);
                }
                break;
            // These codes leave sync_status at 2, so the message is tried again on the next run.
            case COMMUNICATION_PROBLEM:
            case DATA_FORMAT:
                break;
            default:
                // On an authentication failure the row is kept and the account removed; any other
                // rejection deletes the message and shows the server's text, filing a bug report
                // when nothing was deleted.
                if (smsResult.hasAuthenticationError()) {
                    GeoopApplication.removeAccount(true);
                } else {
                    int deleted = dao.delete(sms);
                    if (deleted <= 0) {
                        GeoopApplication.getBugTraker().logAndSendError("sendSms", "default - deleted: " + deleted);
                    }
                    Utils.say(smsResult.getMessage());
                }
                break;
        }
    }

    @Override
    public ActionPageResult execute(int skip) throws Exception {
        IObservableDao<Sms> repository = GeoopApplication.dbFactory.getSmsRepository();
        QueryBuilder<Sms, Long> queryBuilder = repository.queryBuilder();
        // 2 marks messages waiting to be sent
        List<Sms> smsList = queryBuilder.where().eq("sync_status", 2).query();
        for (Sms sms : smsList) {
            sendSms(sms, repository);
        }

        return createResult();
    }
}
