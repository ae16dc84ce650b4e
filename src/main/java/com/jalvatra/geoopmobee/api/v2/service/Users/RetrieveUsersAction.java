/*
 * Downloads users through the older web API and passes them to the database factory along with a
 * separate list of those the server marks as deleted. Once a timestamp is saved under
 * users_last_modified, it is sent together with deleted=true. Each successful run saves the
 * timestamp the getter reports, for use next time. A missing error object defaults to a
 * DATA_FORMAT failure, and an authentication error removes the account without storing anything.
 */
package com.jalvatra.geoopmobee.api.v2.service.Users;

import android.text.TextUtils;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.MultipleEntity;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.User;
import com.jalvatra.geoop.api.Users;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

public class RetrieveUsersAction extends PagedAction implements INetworkQuery {

	@Override
	public ActionPageResult execute(int page) throws Exception {
		HashMap<String, String> parameters = new HashMap<String, String>();
		String sinceTimestamp = Preferences.getString("users_last_modified", GeoopApplication.instance(), null);
		// Without a saved timestamp, as on the first sync, neither parameter is sent.
		if(!TextUtils.isEmpty(sinceTimestamp)){
			parameters.put("timestamp", sinceTimestamp);
			parameters.put("deleted", "true");
		}
		MultipleEntity<User> usersResult = new Users(WebApi
				.getUsersGetter(parameters));
		GetterError error = usersResult.getError();
		if (error == null) {
			error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0,
					"Error: Unable to retrieve users.");
		}
		boolean shouldBroadcastMessage = true;

        if (error.isAuthenticationError()) {
			GeoopApplication.removeAccount(true);
			shouldBroadcastMessage = false;
		} else {
            ArrayList<com.jalvatra.geoopmobee.api.v2.models.User> users = new ArrayList<com.jalvatra.geoopmobee.api.v2.models.User>();
            ArrayList<com.jalvatra.geoopmobee.api.v2.models.User> deletedUsers = new ArrayList<com.jalvatra.geoopmobee.api.v2.models.User>();
            for(User usr : usersResult){
				com.jalvatra.geoopmobee.api.v2.models.User user = com.jalvatra.geoopmobee.api.v2.models.User.convertFromLegacyEntity(usr);
				// A user the server marks as deleted goes into both lists: the full list here and
				// the deleted list below.
				if(user != null)
					users.add(user);
				if(usr != null && usr.getValue("deleted").equalsIgnoreCase("true")){
					deletedUsers.add(user);
				}
			}
			GeoopApplication.dbFactory.handleUserResponse(users, deletedUsers);
			// An error reported after reading replaces the default; otherwise the DATA_FORMAT
			// default keeps the run a failure.
			error = usersResult.getError() != null ? usersResult.getError() : error;
			boolean operationSuccessful = error.getCode() == SetterResult.ResultCode.RESULT_OK;

			if( !operationSuccessful ){
				shouldBroadcastMessage = false;
			}else if(operationSuccessful){
				// The getter's timestamp is saved as text and sent back unchanged as the timestamp
				// parameter on the next run.
				Preferences.setString("users_last_modified", GeoopApplication.instance(), String.valueOf(usersResult.getTimeStamp()));
			}
		}
		return ActionPageResult.getActionPageResultFromSuccessBoolean(
				error.getMessage(),
				error.getCode().getValue(), shouldBroadcastMessage, false);
	}
}
