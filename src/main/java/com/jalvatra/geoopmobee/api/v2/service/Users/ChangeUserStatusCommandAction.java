/*
 * Records a new presence status for the signed-in user in the local database and marks the row
 * with sync status 7. CreateModifyUserRemoteCommand later selects rows with that status and sends
 * them through editStatus. When the row is written, it requests an upload; otherwise it returns a
 * failure with code 5.
 */
package com.jalvatra.geoopmobee.api.v2.service.Users;

import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

public class ChangeUserStatusCommandAction extends LocalAction implements ILocalCommand {

    private final String _userStatus;

    public ChangeUserStatusCommandAction (String userStatus) {
        super();
        _userStatus = userStatus;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        long id = GeoopSession.getUserId();
        IObservableDao<User> usersLocalRepository = GeoopApplication.dbFactory.getUsersRepository();
        // Looked up by the session's user id, so the change always targets the signed-in user.
        User localUser = usersLocalRepository.queryForId(id);
        localUser.setStatus(_userStatus);
        // pending presence status update
        localUser.setSynchStatus(7);
        // update returns the number of rows changed. Zero means the row was not written, so no
        // upload is requested.
        int rowsUpdated = usersLocalRepository.update(localUser);
        if( rowsUpdated > 0 ){
            usersLocalRepository.requestUpload();
            return new ActionPageResultSuccess("User status updated.");
        }else{
            return new ActionPageResultFailure("User status update failed.", 5, true);
        }
    }
}
