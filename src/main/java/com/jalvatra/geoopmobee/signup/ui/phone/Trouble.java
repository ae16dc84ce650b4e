/*
 * Landing screen for password reminders. The user types an email and taps either the email button
 * or the mobile button. The tap validates the address, disables both buttons, shows the spinner
 * beside the chosen button and dispatches a password-change request carrying an sms flag. When the
 * request completes, whatever its result, both buttons are re-enabled and both spinners hidden
 * again.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.PasswordChangeRequest;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.RequestPasswordChangeCommand;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.validator.EmailValidator;
import com.jalvatra.geoopmobee.utils.validator.IValidator;

import roboguice.inject.InjectView;

public class Trouble extends AbstractLandingFragment {

    @InjectView(R.id.email)
    private EditText email;

    @InjectView(R.id.progress_email)
    private View progressEmail;

    @InjectView(R.id.progress_mobile)
    private View progressMobile;

    @InjectView(R.id.to_mobile)
    private View toMobile;

    @InjectView(R.id.to_email)
    private View toEmail;

    /**
     * Runs from the action's completion callback and ignores the result, so success and failure
     * restore the same idle state.
     */
    private void handleRequestPasswordChangeCompleted() {
        toEmail.setEnabled(true);
        toMobile.setEnabled(true);
        progressEmail.setVisibility(View.GONE);
        progressMobile.setVisibility(View.GONE);
    }

    /**
     * For example, tapping to_mobile passes sms=true: progressMobile shows, progressEmail hides,
     * and the request goes out with sms=true. Disabling both buttons blocks a second request until
     * this one completes.
     */
    private void remindPassword(boolean sms) {
        if (validate()) {
            Utils.hideKeyboard(activity);
            toMobile.setEnabled(false);
            toEmail.setEnabled(false);
            progressEmail.setVisibility(sms ? View.GONE : View.VISIBLE);
            progressMobile.setVisibility(sms ? View.VISIBLE : View.GONE);
            // The request carries the raw field text, which validate() has just accepted.
            PasswordChangeRequest request = new PasswordChangeRequest(email.getText().toString(), sms);
            BaseAction action = new RequestPasswordChangeCommand(request);
            action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

                @Override
                public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
                    handleRequestPasswordChangeCompleted();
                }
            });
            action.dispatchAction();
        }
    }

    /**
     * Builds a new EmailValidator on each call. On failure the validator's message becomes the
     * field's error, and remindPassword sends nothing.
     */
    private boolean validate() {
        IValidator<String> validator = new EmailValidator();
        if (!validator.validate(email.getText().toString())) {
            email.setError(validator.getErrorMessage());
            return false;
        }

        return true;
    }

    @Override
    public void bindViews() {
        // Both spinners start hidden, and remindPassword shows at most one of them at a time.
        progressEmail.setVisibility(View.GONE);
        progressMobile.setVisibility(View.GONE);
        toMobile.setOnClickListener(this);
        setButtonAnimation(toMobile);
        toEmail.setOnClickListener(this);
        setButtonAnimation(toEmail);
    }

    @Override
    public Screen getNextScreen() {
        return new Screen(1, 0);
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.landing_trouble;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.to_email:
                remindPassword(false);
                break;
            case R.id.to_mobile:
                remindPassword(true);
                break;
        }
        // The superclass still receives every click, including the two handled above.
        super.onClick(view);
    }
}
