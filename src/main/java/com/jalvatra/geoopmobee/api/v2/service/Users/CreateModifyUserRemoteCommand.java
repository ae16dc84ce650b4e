/*
 * Sends pending local user changes to the server through the older API and reconciles the local
 * rows with the answers. Users are handled in three passes over sync_status: 2 for adds, 5 for
 * edits and 7 for presence changes. Each pass converts the row to the legacy entity and calls add,
 * edit or editStatus. On success, handleUserResult replaces the local row with the server's copy
 * marked synchronized. On most other failures it deletes the local row, while communication or
 * data-format problems leave the row pending. The returned message counts attempts, not successes.
 */
package com.jalvatra.geoopmobee.api.v2.service.Users;

import android.os.RemoteException;

import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;

public class CreateModifyUserRemoteCommand extends PagedAction implements INetworkCommand {

    @Override
    public ActionPageResult execute(int page) throws Exception {
        IObservableDao<User> usersRepository = GeoopApplication.dbFactory.getUsersRepository();
        Where<User, Long> queryBase;

        // sync_status 2: pending add
        queryBase = usersRepository.queryBuilder().where();
        queryBase.eq("sync_status", 2);
        int numUsersAdded = 0;
        int numUsersUpdated = 0;
        for (User user : queryBase.query()) {
            ++ numUsersAdded;
            this.addUser(user, usersRepository);
        }
        // reset clears the eq condition so the same Where can be reused for the next status.
        queryBase.reset();

        // sync_status 5: pending update
        queryBase.eq("sync_status", 5);
        for (User user : queryBase.query()) {
            ++ numUsersUpdated;
            this.editUser(user, usersRepository);
        }
        queryBase.reset();

        // sync_status 7: pending presence status update
        queryBase.eq("sync_status", 7);
        // Presence changes count as updates in the message.
        for (User user : queryBase.query()) {
            ++ numUsersUpdated;
            this.editUserStatus(user, usersRepository);
        }

        // Counters rise before each call whatever its outcome, so the message only reports which
        // states had rows.
        if (numUsersAdded == 0 && numUsersUpdated == 0) {
            return new ActionPageResultSuccess("No changes detected.");

        }else{
            int usersModified = numUsersAdded + numUsersUpdated;
            String successMessage;
            String action1 = "";
            String action2 = "";
            String numUsers = "";
            String slash = "";
            // For example, one add and two status changes give "Users successfully
            // created/updated", and a single edit gives "User successfully updated".
            if(usersModified > 0) numUsers = "User";
            if( usersModified > 1) numUsers = "Users";
            if (numUsersAdded > 0)
                action1 = "created";
            if (numUsersUpdated > 0)
                action2 = "updated";
            if (numUsersAdded > 0
                    && numUsersUpdated > 0)
                slash = "/";
            successMessage = numUsers + " successfully " + action1
                    + slash + action2;
            return new ActionPageResultSuccess(successMessage);
        }
    }

    private void addUser(User user, IObservableDao<User> usersRepository) throws RemoteException, SQLException {
        com.jalvatra.geoop.api.User legacyUser = User.convertToLegacyEntity(user);
        SetterResult<com.jalvatra.geoop.api.User> result = legacyUser.add();
        handleUserResult(user, result, usersRepository);
    }

    private void editUser(User user, IObservableDao<User> usersRepository) throws RemoteException, SQLException {
        com.jalvatra.geoop.api.User legacyUser = User.convertToLegacyEntity(user);
        SetterResult<com.jalvatra.geoop.api.User> result = legacyUser.edit();
        handleUserResult(user, result, usersRepository);
    }

    private void editUserStatus(User user, IObservableDao<User> usersRepository) throws RemoteException, SQLException {
        com.jalvatra.geoop.api.User legacyUser = User.convertToLegacyEntity(user);
        SetterResult<com.jalvatra.geoop.api.User> result = legacyUser.editStatus();
        handleUserResult(user, result, usersRepository);
    }

    /**
     * Every result goes to the legacy notification handler first; the result code then decides
     * what happens to the local row.
     */
    private void handleUserResult(User user, SetterResult<com.jalvatra.geoop.api.User> result,
                                   IObservableDao<User> usersRepository) throws SQLException {
        new EndpointLegacyApiNotificationHandler().handle(result);
        SetterResult.ResultCode resultCode = result.getCode();
        switch (resultCode) {
            // On success the server's entity is converted back to the newer model and replaces the
            // local row.
            case RESULT_OK:
                User jobWithNotes = User
                        .convertFromLegacyEntity(result.getEntity());
                this.updateDatabase(usersRepository, user, jobWithNotes,
                        resultCode);
                break;
            // These two codes leave the row in its pending state, so a later run of this command
            // selects it again.
            case COMMUNICATION_PROBLEM:
            case DATA_FORMAT:
                break;
            default:
                // An authentication error removes the account and leaves the row untouched. Any
                // other failure deletes the local row and shows the server's message.
                if( result.hasAuthenticationError() ){
                    GeoopApplication.removeAccount(true);
                }else{
                    updateDatabase(usersRepository, user, null, resultCode);
                    final String toastMessage = result.getMessage();
                    Utils.say(toastMessage);
                }
                break;
        }
    }

    private void updateDatabase(
            IObservableDao<User> usersRepository,
            User originalJob,
            User newJob, SetterResult.ResultCode resultCode)
            throws SQLException {
        if (resultCode == SetterResult.ResultCode.RESULT_OK) {
            // Deleting first and then writing the converted copy replaces the row even when the
            // two have different ids.
            int deletedOriginal = usersRepository.delete(originalJob);
            if (deletedOriginal > 0) {
                // 0: synchronized
                newJob.setSynchStatus(0);
                usersRepository.createOrUpdate(newJob);
            } else {
                // If nothing was deleted, the server copy is not stored and the failure is
                // reported to the bug tracker.
                GeoopApplication.getBugTraker().logAndSendError(this.getClass().getSimpleName(),
                        "Unable to replace original user within the local database.");
            }
        }else{
            // The pending row is dropped without a replacement, so the local change is lost.
            usersRepository.delete(originalJob);
        }
    }
}
