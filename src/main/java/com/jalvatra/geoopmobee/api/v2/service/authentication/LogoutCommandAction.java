/*
 * Sends a logout request to the legacy web API with the given username and password.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;

import java.util.HashMap;

public class LogoutCommandAction extends PagedAction implements INetworkQuery
{
    private final String _username;
    private final String _password;

    public LogoutCommandAction(String username, String password)
    {
        _username = username;
        _password = password;
    }

    @Override
    public ActionPageResult execute(int pageNumber) throws Exception
    {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", _username);
        args.put("password", _password);
        // The returned getter is not read, so success is reported whenever this call does not
        // throw.
        WebApi.getLogoutGetter(args);

        return new ActionPageResultSuccess("Logout successfully performed.");
    }
}
