/*
 * Runs the login screen of the landing flow. It checks the two fields, locks the screen
 * orientation, and then starts a chain of asynchronous steps: a legacy or demo-account
 * authentication, an OAuth2 access-token request, a jobs query that reports the record count, and
 * an MFA check. Each step starts from the previous one's success callback. The steps are static
 * and receive the activity, next screen, login button and progress bar as parameters. The
 * GeoopSession singleton carries the authenticated user and the API service from one step to the
 * next. Network failure callbacks and the MFA response handler re-enable rotation and the button
 * and hide the progress bar.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.newrelic.agent.android.NewRelic;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.SlowConnectionTimer;
import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.Api;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.AuthenticationCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.authentication.CreateDemoAccountCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.login.OAuth2;
import com.jalvatra.geoopmobee.login.models.OAuth2Error;
import com.jalvatra.geoopmobee.login.models.TokenInfo;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;
import com.jalvatra.retrofit2.MainApiService;
import com.jalvatra.retrofit2.mfa.request.CheckMFARequest;
import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import retrofit.RetrofitError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class Login extends AbstractLandingFragment {

    /**
     * Injected from the layout ids. The static login chain never reads these fields; attemptLogin
     * passes doLogin and progress to it as parameters.
     */
    @InjectView(R.id.username)
    private GpEditText username;
    @InjectView(R.id.password)
    private GpEditText password;
    @InjectView(R.id.do_login)
    private TextView doLogin;
    @InjectView(R.id.trouble)
    private TextView trouble;
    @InjectView(R.id.progress)
    private ProgressBar progress;
    @InjectView(R.id.show_password)
    private CheckBox showPassword;

    /**
     * When unchecked, the field becomes plain text without suggestions, so the password is
     * readable. When checked, it uses the password variation, which masks the characters.
     */
    private final CompoundButton.OnCheckedChangeListener mLockListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (!isChecked)
                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            else {
                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Style 0 is the normal style. Setting sans-serif again after the input type
                // change keeps the same font in both modes.
                password.setTypeface(Typeface.create("sans-serif", 0));
            }

            // Changing the input type can move the caret, so it is put back after the last
            // character.
            password.setSelection(password.length());
        }
    };

    /**
     * Clears every local table before any network call, so nothing stored for an earlier login
     * remains. Both branches continue to doNewLogin only if the session singleton reports
     * authentication afterwards; otherwise they show "Cannot login." and restore the controls.
     */
    public static void doLegacyLogin(final String usernameString, final String passwordString,
                                     final LandActivity landActivity, final Screen screen,
                                     final TextView doLogin, final ProgressBar progress,
                                     final boolean fromRegistration) {
        // clear db
        GeoopApplication.dbFactory.clearAllTables();
        EventLogger.INSTANCE.interaction("DoLegacyLogin");
        // Only the username is recorded with the event, never the password.
        final Map<String, Object> properties = new HashMap<>();
        properties.put("username", usernameString);
        EventLogger.INSTANCE.record("Login", "DoLegacyLogin", properties);

        // attemptLogin turns demo mode on only when the typed username is exactly "demo".
        if (GeoopApplication.isDemoMode()) {
            // try to create demo account
            CreateDemoAccountCommandAction create = new CreateDemoAccountCommandAction();
            create.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

                @Override
                public void onBaseActionCompleted(BaseAction action,
                                                  BaseActionResult result) {
                    GeoopSession geoopSession = GeoopSession.getInstance();
                    if (geoopSession != null && geoopSession.isAuthenticated()) {
                        LoggedUser user = geoopSession.getLoggedUser();
                        // In demo mode the token request uses the credentials that the session now
                        // holds, not the typed fields.
                        doNewLogin(user.getUsername(), user.getPassword(),
                                landActivity, screen, doLogin, progress, fromRegistration);
                    } else {
                        sayCannotLoginAndEnableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);
                    }
                }
            });
            create.start();
        } else {

            // The legacy endpoint receives the MD5 digest of the password, while doNewLogin later
            // receives the plain password string.
            String pass = Utils.getMd5(passwordString);

            AuthenticationCommandAction authenticate = new AuthenticationCommandAction(
                    usernameString, pass);
            authenticate
                    .setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

                        @Override
                        public void onBaseActionCompleted(BaseAction action,
                                                          BaseActionResult result) {
                            GeoopSession geoopSession = GeoopSession.getInstance();
                            // Success is judged from the session singleton, not from the action
                            // result argument.
                            if (geoopSession != null && geoopSession.isAuthenticated()) {
                                // legacy authentication succeeded, now
                                // request the API access token

                                doNewLogin(usernameString, passwordString,
                                        landActivity, screen, doLogin, progress, fromRegistration);
                            } else {
                                sayCannotLoginAndEnableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);
                            }
                        }
                    });
            authenticate.start();
        }
    }

    /**
     * Starts the slow-connection timer task before requesting the token. That task is handed down
     * the chain, and the callback that ends the chain cancels it. If the session is not
     * authenticated when the token arrives, the success callback does nothing further.
     */
    private static void doNewLogin(final String usernameString,
                                   final String passwordString,
                                   final LandActivity landActivity,
                                   final Screen screen,
                                   final TextView doLogin,
                                   final ProgressBar progress,
                                   final boolean fromRegistration) {
        OAuth2 auth = new OAuth2();
        final TimerTask slowLoginTask = SlowConnectionTimer.getInstance().start(landActivity);
        auth.getAccessToken(usernameString, passwordString,
                new retrofit.Callback<TokenInfo>() {

                    @Override
                    public void success(final TokenInfo token, retrofit.client.Response response) {
                        GeoopSession geoopSession = GeoopSession.getInstance();
                        if (geoopSession != null
                                && geoopSession.isAuthenticated()) {
                            // createOrUpdate keeps a single account row when the same account logs
                            // in again. An SQLException is reported and the login continues.
                            Account a = new Account(geoopSession.getLoggedUser().getAccountId());
                            try {
                                GeoopApplication.dbFactory
                                        .getAccountRepository()
                                        .createOrUpdate(a);
                            } catch (SQLException e) {
                                GeoopApplication.getBugTraker().logAndSendError(e);
                            }
                            // Store fresh token for subsequent API requests
                            Api freshApi = new Api(token.getAccessToken(), GeoopApplication.getUrl(GeoopApplication.SERVERS.API));
                            GeoopSession.setApiService(freshApi);


                            checkRecordCounts(usernameString,
                                            passwordString,
                                            token,
                                            slowLoginTask,
                                            landActivity,
                                            screen,
                                            fromRegistration,
                                            doLogin,
                                            progress);

                        }
                    }

                    @Override
                    public void failure(RetrofitError e) {
                        try {
                            slowLoginTask.cancel();
                            if (e != null) {
                                // The error body is parsed as an OAuth2Error and shown as a
                                // notification. If parsing or display throws, the exception is
                                // only logged, and the finally block still restores the controls.
                                OAuth2Error error = (OAuth2Error) e
                                        .getBodyAs(OAuth2Error.class);
                                GopNotificationManager
                                        .displayNotification(InfoNotificationUtils
                                                .apiNotificationFromOAuthError(error));
                            } else {
                                Utils.say("Login error: Unknown");
                            }
                        } catch (Exception ex) {
                            Ln.e(ex);
                        } finally {
                            enableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);
                        }
                    }
                });

    }

    /**
     * Sends a jobs query built by getParameters, which asks for a record count. On success, it
     * stores whether the count is above 1000 and then runs checkMFA. For example, a count of 1000
     * stores false and 1001 stores true.
     */
    public static void checkRecordCounts(final String usernameString,
                                         final String passwordString,
                                         final TokenInfo token,
                                         final TimerTask slowLoginTask,
                                         final LandActivity landActivity,
                                         final Screen screen,
                                         final boolean fromRegistration,
                                         final TextView doLogin,
                                         final ProgressBar progress) {

        Map<String, String> params = getParameters();
        try {

            GeoopSession.getApiService()
                    .getJobsEndpoint()
                    .getAll(params, new retrofit.Callback<EndpointResponse<Job>>() {

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                slowLoginTask.cancel();
                                Utils.say("Login error: Unknown");
                            } catch (Exception ex) {
                                Ln.e(ex);
                            } finally {
                                enableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);
                            }
                        }

                        @Override
                        public void success(
                                EndpointResponse<Job> jobResponse,
                                retrofit.client.Response response) {

                            // The typed username becomes the user id in the monitoring agent once
                            // the token and jobs query have both succeeded.
                            NewRelic.setUserId(usernameString);

                            int recordsCount = jobResponse
                                    .getMetadata().getRecordsCount();
                            SharedPrefUtils.saveData(
                                    GeoopApplication.instance(),
                                    "has_limit_records",
                                    recordsCount > 1000);

                            checkMFA(usernameString, passwordString, token, slowLoginTask, landActivity, screen,
                                    fromRegistration, doLogin, progress);


                        }
                    });

        } catch (Throwable e1) {
            // A throwable raised while building or sending the request is only logged here.
            Ln.e(e1);
        }
    }

    /**
     * Sends the stored "otp_key" value to the MFA check endpoint. The response decides the next
     * step: an OTP screen with destination data, an OTP setup screen, or finishing the login
     * directly. For a non-successful HTTP response, it only cancels the timer and restores the
     * controls.
     */
    private static void checkMFA(final String usernameString,
                                 final String passwordString,
                                 final TokenInfo token,
                                 final TimerTask slowLoginTask,
                                 final LandActivity landActivity,
                                 final Screen screen,
                                 final boolean fromRegistration,
                                 final TextView doLogin,
                                 final ProgressBar progress) {

        CheckMFARequest request = new CheckMFARequest();
        String preferredDestination = SharedPrefUtils.getStringData(doLogin.getContext(),
                "otp_key");

        // A missing key and an empty key both send an empty OTP string.
        if (preferredDestination == null || preferredDestination.isEmpty()) {
            request.setOtp("");
        } else {
            request.setOtp(preferredDestination);
        }

        MainApiService.IEndPoints(MainApiService.Method.POST)
                .checkMFA(request).enqueue(new Callback<CheckMFAResponse>() {
            @Override
            public void onResponse(Call<CheckMFAResponse> call, Response<CheckMFAResponse> response) {
                slowLoginTask.cancel();
                if (response.isSuccessful()) {
                    CheckMFAResponse mfaResponse = response.body();

                    // The MFA screens are shown when MFA is enabled for the user but the OTP is
                    // not trusted, or when MFA is not enabled but setup is completed. For example,
                    // enabled=true and trusted=true goes straight to login, and so does
                    // enabled=false with setup not completed. A null body also goes straight to
                    // login.
                    if (mfaResponse != null
                            && ((!mfaResponse.isMfaUserEnabled() && mfaResponse.isMfaSetupCompleted())
                            || (mfaResponse.isMfaUserEnabled() && !mfaResponse.isMfaOtpTrusted()))) {
                        //Store data
                        SharedPrefUtils.saveData(landActivity, "mfa_default_minutes", mfaResponse.getMfaCodeExpiration());
                        // Expiration and destination details are saved in shared preferences
                        // before the next screen opens.
                        MFAData data = mfaResponse.getData();
                        if (data != null) {
                            SharedPrefUtils.saveData(landActivity, "mfa_default", data.getDestination());
                            SharedPrefUtils.saveData(landActivity, "mfa_country_code", data.getCountryCode());
                            SharedPrefUtils.saveData(landActivity, "mfa_mobile", data.getMobile());
                            SharedPrefUtils.saveData(landActivity, "mfa_email", data.getEmail());
                            String otpType, value;
                            // Only a destination of exactly "email" uses the email address. Any
                            // other value, including null, uses SMS with the country code and
                            // mobile joined as text. For example, "64" and "211234567" give
                            // "64211234567".
                            if (data.getDestination() != null && data.getDestination().equals("email")) {
                                otpType = "OTP_EMAIL";
                                value = data.getEmail();
                            } else {
                                otpType = "OTP_SMS";
                                value = data.getCountryCode() + data.getMobile();
                            }

                            // Every value in the map is a string, so flags such as OTP_CONFIG and
                            // launch_otp are passed as "0" and "1".
                            HashMap<String, String> map = new HashMap<>();
                            map.put("OTP_TYPE", otpType);
                            map.put("OTP_CONFIG", "0");
                            map.put("launch_otp", "1");
                            map.put("screen", "login");
                            map.put("email", data.getEmail());
                            map.put("mobile", data.getMobile());
                            map.put("country_code", data.getCountryCode());
                            map.put("destination", data.getDestination());
                            map.put("value", value);
                            Screen action = new Screen.Builder()
                                    .setState(17).setStep(0)
                                    .setData(map).build();

                            // didLogin is not called on this path, so the credentials and token
                            // are kept on the activity for the screen that follows.
                            landActivity.setUsername(usernameString);
                            landActivity.setPassword(passwordString);
                            landActivity.setTokenInfo(token);

                            landActivity.changeScreen(action, true);

                        } else {

                            // With no destination data, the user is sent to a different state with
                            // OTP_CONFIG set to "1".
                            HashMap<String, String> map = new HashMap<>();
                            map.put("OTP_CONFIG", "1");
                            map.put("screen", "login");
                            Screen action = new Screen.Builder()
                                    .setState(14).setStep(0)
                                    .setData(map).build();

                            landActivity.setUsername(usernameString);
                            landActivity.setPassword(passwordString);
                            landActivity.setTokenInfo(token);

                            landActivity.changeScreen(action, true);

                        }

                    } else {

                        // Reached only when MFA is not required or the body is null. It moves to
                        // the screen that attemptLogin passed in, records the login on the
                        // activity, and then runs the application's post-authentication handling
                        // with the registration flag.
                        landActivity.changeScreen(screen);
                        landActivity.didLogin(usernameString, passwordString, token);
                        GeoopApplication.instance()
                                .handleAuthenticationPerformed(landActivity, false, fromRegistration);

                    }
                }

                // Runs for every response, successful or not, after the screen change has been
                // requested.
                enableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);

            }

            @Override
            public void onFailure(Call<CheckMFAResponse> call, Throwable t) {
                try {
                    slowLoginTask.cancel();
                    Utils.say("Login error: Unknown");
                } catch (Exception ex) {
                    Ln.e(ex);
                } finally {
                    enableRotationAndLoginButtonAndHideProgressBar(landActivity, doLogin, progress);
                }
            }
        });
    }

    /**
     * Undoes lockCurrentScreenOrientation and the button disabling done in attemptLogin. The null
     * checks let callers pass no button or progress bar.
     */
    private static void enableRotationAndLoginButtonAndHideProgressBar(LandActivity activity, TextView loginButton, ProgressBar progressBar) {
        //Enable rotation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Enable the login button
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }
        if (progressBar != null) {
            // INVISIBLE keeps the bar's layout space, unlike the GONE set in bindViews.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Builds the query for the jobs request: default job fields, the recordsCount flag, and a
     * filter for non-template, non-deleted jobs starting at or after the cache offset. The filter
     * comes out as template = false AND ((startTime >= "<ISO time>" AND deleted = false)), and the
     * two added pieces close both parentheses.
     */
    public static Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<>();
        String fields = JobRequest.getDefaultFields();
        params.put("fields", fields);
        params.put("flags", "recordsCount");
        String where = "template = false AND ((startTime >= \""
                + ISO8601
                .toString(Utils.getCacheOffset())
                + "\"";
        where += " AND deleted = false))";
        params.put("where", where);
        return params;
    }

    /**
     * Fixes the activity to the sensor variant of the current orientation while the login runs.
     * Any orientation other than portrait or landscape leaves the request unchanged.
     */
    private void lockCurrentScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }

    }

    private static void sayCannotLoginAndEnableRotationAndLoginButtonAndHideProgressBar(LandActivity activity, TextView loginButton, ProgressBar progressBar) {
        Utils.say("Cannot login.");
        enableRotationAndLoginButtonAndHideProgressBar(activity, loginButton, progressBar);
    }

    /**
     * validateField is called for both fields even after the first fails. The result is true only
     * if both pass.
     */
    private boolean validateLoginForm() {
        boolean valid = true;
        StringValidator validator = new StringValidator();

        if (!validateField(username, validator, "Username")) {

            valid = false;
        }

        if (!validateField(password, validator, "Password")) {

            valid = false;
        }
        return valid;
    }

    /**
     * Validation failure stops the login, but the breadcrumb is recorded either way, with
     * isValidated set. Fields that return null text become empty strings.
     */
    public void attemptLogin(LandActivity activity) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("button", "login");
        properties.put("location", "LoginFragment");

        boolean isValidated = validateLoginForm();
        properties.put("isValidated", isValidated);

        if (isValidated) {
            //Disable rotation
            lockCurrentScreenOrientation();
            // Disable the login button
            doLogin.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            String passwordString = "";
            String usernameString = "";
            Editable text = username.getText();
            Editable text2 = password.getText();
            if (text2 != null) {
                passwordString = text2.toString();
            }

            if (text != null) {
                usernameString = text.toString();
            }

            // The comparison is case-sensitive. Any other username sets demo mode to false, so an
            // earlier demo login does not carry over.
            if ("demo".equals(usernameString)) {
                GeoopApplication.setDemoMode(true);
                properties.put("isDemo", Boolean.TRUE);
            } else {
                GeoopApplication.setDemoMode(false);
                properties.put("isDemo", Boolean.FALSE);
            }

            // Called from the form with fromRegistration false. The next screen is where a login
            // without an MFA step ends up.
            doLegacyLogin(usernameString, passwordString, activity, this
                    .getNextScreen(), this.doLogin, this.progress, false);
        }
        EventLogger.INSTANCE.recordBreadcrumb("User tapped login button", properties);
    }

    @Override
    public void bindViews() {
        doLogin.setOnClickListener(this);
        setButtonAnimation(doLogin);
        showPassword.setOnCheckedChangeListener(mLockListener);

        // A threshold of 1 offers the retained usernames after the first typed character.
        username.setThreshold(1);
        username.setAdapter(new ArrayAdapter<String>(activity,
                R.layout.landing_login_autocomplete_item, GeoopApplication
                .getRetainedUsernames()));

        // Only in debug builds, the password field is prefilled.
        if (GeoopApplication.DEBUG) {
            this.password.setText("password");
        }
        // Every editor action, whatever its actionId or key event, starts a login. Returning false
        // leaves the event unconsumed.
        this.password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                attemptLogin(activity);
                return false;
            }
        });

        trouble.setOnClickListener(this);
        // The progress bar starts GONE and is shown by attemptLogin.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Before a login, all notifications are cleared and the keyboard is hidden, so earlier
        // error notices disappear. The trouble link switches to Screen(7, 0).
        switch (v.getId()) {
            case R.id.do_login:
                // clear all notifications
                GopNotificationManager.removeAll();
                Utils.hideKeyboard(getActivity());

                attemptLogin(activity);
                break;
            case R.id.trouble:
                Utils.hideKeyboard(activity);
                activity.changeScreen(new Screen(7, 0));
                break;
        }
        // The parent's click handling runs after the switch for every view, including ids the
        // switch does not handle.
        super.onClick(v);
    }

    @Override
    public Screen getPreviousScreen() {
        // Returning null means this screen offers no previous screen.
        return null;
    }

    @Override
    public Screen getNextScreen() {
        // attemptLogin passes this screen to the chain, and checkMFA switches to it when no MFA
        // step is needed.
        return new Screen(8, 0);
    }

    @Override
    public int getLayout() {
        return R.layout.login;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventLogger.INSTANCE.recordLifecycle("Login", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("Login", "Stopped");
    }


}
