/*
 * Screen for setting a new password with a reset code. It shows the email from the activity's
 * intent and checks the new password and its confirmation. It then sends a ChangePasswordCommand
 * with the reset code, email and new password. If every part of the result succeeds, it switches
 * to Screen(1, 1), which is Landing at step 1.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.view.View;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.PasswordChange;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.ChangePasswordCommand;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class ChangePassword extends AbstractLandingFragment {

    @InjectView(R.id.new_password)
    private GpEditText newPassword;
    @InjectView(R.id.confrim_new_password)
    private GpEditText confirmNewPassword;
    @InjectView(R.id.progress_submit)
    private View progressSubmit;
    @InjectView(R.id.submit)
    private View submit;
    @InjectView(R.id.email)
    private TextView email;

    /**
     * Both checks always run, so each field shows its validity state even when the first check
     * already failed.
     */
    private boolean validate() {
        boolean isValid = true, result = true;
        HashMap<String, Object> args = new HashMap<String, Object>();

        // When the field has no text, password stays null: the first check is skipped and counts
        // as a failure.
        String password = newPassword.getText() != null ? newPassword.getText()
                                                                  .toString() : null;
        // The first StringValidator gets min 6 for the new password.
        args.put("min", 6);
        if (password != null && validateField(newPassword, new StringValidator(args), "Password")) {
            // A password that passes is also stored in the activity's signUpModel under
            // "password".
            activity.signUpModel.setValue("password", password);
        } else {
            result = false;
        }
        // The map is cleared and reused, so the confirmation validator's map holds only equalsTo.
        args.clear();

        // The confirmation must equal the password read above; when that password is null,
        // equalsTo is null.
        args.put("equalsTo", password);
        if (!validateField(confirmNewPassword, new StringValidator(args), "Confirm Password",
                "Password")) {
            result = false;
        }

        // isValid starts true and never changes, so the result of the two checks is what is
        // returned.
        isValid = isValid && result;
        return isValid;
    }

    @Override
    public void bindViews() {
        submit.setOnClickListener(this);
        progressSubmit.setVisibility(View.GONE);
        setButtonAnimation(submit);

        // Reads the email from the LandActivity intent extra "email"; the request later sends
        // whatever this TextView shows.
        String emailString = this.activity.getIntent().getStringExtra("email");
        this.email.setText(emailString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            if (validate()) {
                this.progressSubmit.setVisibility(View.VISIBLE);
                // Submit stays disabled while the request runs; the completion callback turns it
                // back on and hides the progress bar whatever the outcome.
                this.submit.setEnabled(false);

                String resetPasswordCode = this.activity.getIntent()
                        .getStringExtra("reset_password_code");
                String emailText = this.email.getText().toString();
                String newPasswordText = this.newPassword.getText().toString();

                BaseAction action = new ChangePasswordCommand(
                        new PasswordChange(resetPasswordCode, emailText, newPasswordText));
                action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                    @Override
                    public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
                        submit.setEnabled(true);
                        progressSubmit.setVisibility(View.GONE);

                        // Moves on only if isAllSuccessful() returns true; otherwise the user
                        // stays on this screen with submit enabled again.
                        if (((PagedActionResult) result).isAllSuccessful()) {
                            // State 1 is Landing in AbstractLandingFragment.fragments, opened here
                            // at step 1.
                            activity.changeScreen(new Screen(1, 1), true);
                        }
                    }
                });
                action.dispatchAction();
            }
        }
        // The base onClick also runs, but it acts only on the view with id next.
        super.onClick(v);
    }

    @Override
    public int getLayout() {
        return R.layout.landing_change_password;
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    @Override
    public Screen getNextScreen() {
        return null;
    }
}
