/*
 * Saves a user created or edited on the device into the local database. It marks the row for
 * upload with sync status 2 for a pending add or 5 for a pending update, then asks the repository
 * to upload. CreateModifyUserRemoteCommand later sends rows in those states to the server.
 */
package com.jalvatra.geoopmobee.api.v2.service.Users;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.Date;

public class CreateModifyUserLocalCommandAction extends LocalAction implements ILocalCommand {

    /**
     * Last temporary id handed out. It is shared by every instance and changed only inside the
     * synchronized nextTempId.
     */
    private static long _lastTempId;

    private final User _user;
    private final boolean _isModifyUser;

    public CreateModifyUserLocalCommandAction(User user, boolean isModifyUser) {
        _user = user;
        _isModifyUser = isModifyUser;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        // A new user gets a temporary id in epoch seconds, as a new client or job does, raised past
        // the last one given out, so that two users not yet sent are two rows.
        if (this._user.getId() == 0) {
            this._user.setId(nextTempId());
        }
        // 2: pending add, 5: pending update
        boolean isEditMode = this._isModifyUser && this._user.getSynchStatus() != 2;
        // An edit of a user still pending add stays at 2, so the remote command sends it with add,
        // not edit.
        int status = isEditMode ? 5 : 2;
        this._user.setSynchStatus(status);
        IObservableDao<User> usersRepository = GeoopApplication.dbFactory.getUsersRepository();
        // createOrUpdate inserts when no row has the user's id and updates otherwise. Either
        // outcome requests an upload.
        Dao.CreateOrUpdateStatus result = usersRepository.createOrUpdate(this._user);
        if( result.isCreated() ){
            usersRepository.requestUpload();
            return new ActionPageResultSuccess("User successfully created.");
        }
        if( result.isUpdated() ){
            usersRepository.requestUpload();
            return new ActionPageResultSuccess("User successfully updated.");
        }
        // Reached only when neither a create nor an update was reported.
        return new ActionPageResultFailure("Failed to create or update user locally.", 4, true);
    }

    /**
     * Uses the current time in seconds but never repeats or goes back within the process. Two
     * calls in the same second at 1000 yield 1000 then 1001, and a clock set back still yields
     * _lastTempId + 1.
     */
    private static synchronized long nextTempId() {
        long id = new Date().getTime() / 1000;
        if (id <= _lastTempId) {
            id = _lastTempId + 1;
        }
        _lastTempId = id;
        return id;
    }
}
