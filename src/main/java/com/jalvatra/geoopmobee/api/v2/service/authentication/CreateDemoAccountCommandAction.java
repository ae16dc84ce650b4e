/*
 * Asks the legacy web API for a demo account and, when a user comes back, makes it the logged user
 * of a new global session. Otherwise it returns a generic failure.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopSession;

public class CreateDemoAccountCommandAction extends PagedAction implements INetworkCommand
{
	@Override
	public ActionPageResult execute(int pageNumber) throws Exception
	{
		ActionPageResult result =  new ActionPageResultFailure("An unexpected error occurred while performing request.", true);
		Getter<com.jalvatra.geoop.api.LoggedUser> getter = WebApi.createDemoAccount(null);
		// Only the first user is used, and only when the getter reports no error.
		com.jalvatra.geoop.api.LoggedUser legacyUser = !getter.hasError() && getter.hasNext() ? getter.next() : null;

		if(legacyUser != null)
		{
			// The session is built and installed here; no database or preference writes happen in
			// this action.
			GeoopSession session = new GeoopSession();
			session.setLoggedUser(LoggedUser.convertFromLegacyEntity(legacyUser));
			GeoopSession.setInstance(session);

			result =  new ActionPageResultSuccess("Demo account created.", true);
		}

		return result;
	}
}
