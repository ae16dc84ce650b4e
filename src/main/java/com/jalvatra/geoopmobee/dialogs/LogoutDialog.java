/*
 * Asks the user to confirm logging out, with a checkbox for wiping the stored password. Confirming
 * with the box ticked sends the session token to the server through OAuth2 and shows a progress
 * dialog until the reply comes back. On success the application's logout handling runs; on failure
 * a toast shows the error and the user stays logged in. Confirming with the box unticked skips the
 * server call and runs the logout handling at once.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalvatra.geoopmobee.GpDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.login.OAuth2;
import com.jalvatra.geoopmobee.login.models.TokenInfo;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogoutDialog extends GpDialogFragment {

    /**
     * Created by showLoading and null until then, which is why hideLoading checks it before
     * dismissing.
     */
    private ProgressDialog loadingDialog;

    private void logout(final Activity activity, final boolean wipePassword) {
        OAuth2 oAuth2 = new OAuth2();
        showLoading();
        // The callback runs after the reply arrives, so activity and wipePassword are captured as
        // finals for use then.
        oAuth2.logoutUser(GeoopSession.getInstance().getToken(), new Callback<TokenInfo>() {
            @Override
            public void success(TokenInfo tokenInfo, Response response) {
                hideLoading();
                GeoopApplication.handleLogoutPerformed(activity, wipePassword);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the spinner is hidden; no logout handling runs, so the session
                // stays as it was.
                Toast.makeText(GeoopApplication.instance(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hideLoading();
            }
        });
    }

    public static LogoutDialog newInstance() {
        return new LogoutDialog();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = View.inflate(activity, R.layout.logout_warning_dialog, null);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.wipe_password);
        // The box starts from the stored "wipe_password" preference, or false when none is stored.
        checkBox.setChecked(Preferences.getBoolean("wipe_password", activity, false));

        return new AlertDialog.Builder(activity)
                .setInverseBackgroundForced(true)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.logout_title)
                .setView(view)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // The interaction is ended right after the logout is started, so in the ticked
                    // case it covers only starting the server request, not its reply.
                    String interactionName = EventLogger.INSTANCE.interaction("UserLogOut");
                    // Ticked: revoke on the server first, and the logout handling runs in the
                    // success callback with wipePassword true. Unticked: the logout handling runs
                    // here with false.
                    if (checkBox.isChecked()) {
                        logout(activity, checkBox.isChecked());
                    } else {
                        GeoopApplication.handleLogoutPerformed(activity, checkBox.isChecked());
                    }
                    EventLogger.INSTANCE.endInteraction(interactionName);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {})
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventLogger.INSTANCE.recordLifecycle("LogoutDialog", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("LogoutDialog", "Stopped");
    }

    public void showLoading() {
        // The final true makes the progress dialog indeterminate, and it has no title.
        loadingDialog = ProgressDialog.show(getContext(), null, getString(R.string.msg_loading), true);
    }
}
