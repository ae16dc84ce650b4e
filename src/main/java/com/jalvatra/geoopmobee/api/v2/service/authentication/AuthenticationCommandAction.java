/*
 * Authenticates a user and installs a new global session. When the network is available and a
 * database login is not forced, the credentials and any stored push token are sent to the legacy
 * web API. Otherwise the first user stored in the local database is used, with its tasks attached.
 * Any resulting user has its tasks and itself passed to the database factory and its credentials
 * set, and then becomes the logged user of the session. Server errors are mapped to user-facing
 * messages.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import android.text.TextUtils;

import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalQuery;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.HashMap;
import java.util.List;

import roboguice.util.Ln;

public class AuthenticationCommandAction extends LocalAction implements ILocalQuery
{
    private LoggedUser _loggedUser;
    private final String _username;
    private final String _passwordMD5;
    private final boolean _forceFromDatabase;

    public AuthenticationCommandAction(String username, String passwordMD5)
    {
        this(username, passwordMD5, false);
    }

    public AuthenticationCommandAction(String username, String passwordMD5, boolean forceFromDatabase)
    {
        _username = username;
        _passwordMD5 = passwordMD5;
        _forceFromDatabase = forceFromDatabase;
    }

    @Override
    public ActionPageResult execute(int pageNumber) throws Exception
    {
        GeoopSession session = new GeoopSession();
        // This session only becomes global in handleLoggedUser. Until then,
        // GeoopSession.getInstance() in handleError still sees the previous session.
        session.setLoggedUser(null);
        ActionPageResult result = new ActionPageResultFailure("An unexpected error occurred while performing request.", true);

        try
        {
            if (GeoopApplication.isNetworkAvailable() && !_forceFromDatabase)
                result = getLoggedUserFromServer();
            else
                result = getLoggedUserFromLocalDatabase();

            // The user is installed only when one was found, regardless of which path produced it.
            if (_loggedUser != null)
                handleLoggedUser(session, _loggedUser);
        }
        catch(Exception e)
        {
            // Exceptions are logged and not rethrown. The caller gets whatever result was last
            // assigned, starting from the generic failure.
            Ln.e(e);
        }

        return result;
    }

    private HashMap<String, String> getAuthenticationParameters()
    {
        String token = Preferences.getString(GeoopApplication.instance().getResources().getString(R.string.fcm_token_key), GeoopApplication.instance(), "");

        // The token type is "2" when a push token is stored and "-1" when the stored value is
        // empty or absent. In that case the token is sent as "".
        String tokenType = "-1";

        if(!TextUtils.isEmpty(token))
            tokenType = "2";

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("username", _username);
        parameters.put("password", _passwordMD5);
        parameters.put("tokenid", token);
        parameters.put("tokentype", tokenType);

        return parameters;
    }

    private ActionPageResult getLoggedUserFromServer()
    {
        Getter<com.jalvatra.geoop.api.LoggedUser> getter = WebApi.getAuthenticationGetter(getAuthenticationParameters());
        // Only the first item is taken, and only when the getter reports no error; otherwise the
        // conversion input is null.
        com.jalvatra.geoop.api.LoggedUser legacyUser = getter.hasNext() && !getter.hasError() ? getter.next() : null;
        _loggedUser = LoggedUser.convertFromLegacyEntity(legacyUser);

        // A null converted user routes the getter's error, possibly null, into handleError.
        if(_loggedUser == null)
            return handleError(getter.getError());

        return new ActionPageResultSuccess("Authentication successfully performed.");
    }

    private ActionPageResult getLoggedUserFromLocalDatabase() throws Exception
    {
        // Check if there is a stored user available in the database.
        List<LoggedUser> loggedUserList = GeoopApplication.dbFactory.getAuthenticationRepository().queryForAll();

        if (loggedUserList != null && !loggedUserList.isEmpty())
        {
            // Only the first stored row is used as the logged user.
            _loggedUser = loggedUserList.get(0);

            // Tasks are stored separately, so they have to be attached to the user manually.
            List<Task> tasks = GeoopApplication.dbFactory.getTaskRepository().queryForAll();
            _loggedUser.setTasks(tasks);

            return new ActionPageResultSuccess("Authentication successfully performed.");
        }

        _loggedUser = null;
        return new ActionPageResultFailure("Cannot Login. No stored user is available.", true);
    }

    private void handleLoggedUser(GeoopSession session, LoggedUser loggedUser)
    {
        List<Task> tasks = loggedUser.getTasks();

        // SaveOrUpdate the tasks in DB.
        if (tasks != null && !tasks.isEmpty())
        {
            // Tasks are passed on only when the list is non-empty; the user record is handled
            // either way.
            GeoopApplication.dbFactory.handleTaskResponse(tasks);
        }

        // Store the logged user in DB.
        GeoopApplication.dbFactory.handleAuthenticationResponse(loggedUser);

        // Username and password are set on the object after it has been handed to the database
        // factory.
        loggedUser.setUsername(_username);
        loggedUser.setPassword(_passwordMD5);

        // The demo-data preference is refreshed on every successful login, from either path.
        Preferences.setBoolean("hasDemoData", GeoopApplication.instance(), loggedUser.isDemoData());

        session.setLoggedUser(loggedUser);

        GeoopSession.setInstance(session);
    }

    private ActionPageResultFailure handleError(GetterError error)
    {
        String message = "";

        if(error == null)
        {
            // A missing error is treated as DATA_FORMAT, which falls through to the default
            // support message.
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, "Could not parse the response from the server");
        }

        switch(error.getCode())
        {
            case FROM_SERVER:
                message = error.getMessage();
                break;

            case COMMUNICATION_PROBLEM:
                message = "Cannot Login. Your internet connection appears to be down.";
                break;

            default:
                message = "Unfortunately an error has occurred. Please contact support@helpdesk.example";
                break;
        }

        GeoopSession instance = GeoopSession.getInstance();

        // The failure is marked anonymous when there is no current global session or it is not
        // authenticated.
        boolean isAnonymous = instance == null || !instance.isAuthenticated();

        return new ActionPageResultFailure(message, isAnonymous);
    }
}
