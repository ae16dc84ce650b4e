package com.jalvatra.geoopmobee.signup.ui.mfa.ui.email;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.AbstractLandingFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.Screen;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Fragment that shows the MFA Email view of the Multi Factor Authentication
 */

public class FragmentMFAEmail extends AbstractLandingFragment implements MFAEmailContract.MFAEmailViewContract {
    /**
     * Title bar text
     */
    @InjectView(R.id.tv_toolbar)
    private AppCompatTextView tvToolbar;
    /**
     * Option that switches to the mobile verification screen
     */
    @InjectView(R.id.tv_use_mobile)
    private AppCompatTextView tvUseMobile;
    /**
     * Label of the email box
     */
    @InjectView(R.id.tv_email)
    private AppCompatTextView tvEmail;
    /**
     * Title of the view
     */
    @InjectView(R.id.tv_mfa_title)
    private AppCompatTextView tvMfaTitle;
    /**
     * Description of the view
     */
    @InjectView(R.id.tv_mfa_desc_1)
    private AppCompatTextView tvMfaDesc1;
    /**
     * Box where the user enters the email to be validated
     */
    @InjectView(R.id.et_email)
    private GpEditText etEmail;
    /**
     * Button that validates the email and sends the code
     */
    @InjectView(R.id.btn_send_code)
    private AppCompatButton btnSendCode;
    /**
     * Button that cancels the operation and closes the view
     */
    @InjectView(R.id.btn_cancel)
    private AppCompatButton btnCancel;
    /**
     * Button that returns to the previous view
     */
    @InjectView(R.id.iv_back_button)
    private AppCompatImageView ivBackButton;
    /**
     * Logo image shown in the view
     */
    @InjectView(R.id.view_logo)
    private View viewLogo;
    /**
     * Design border
     */
    @InjectView(R.id.view_border)
    private View viewBorder;
    /**
     * Presenter that attaches the view to the logic
     */
    private MFAEmailContract.MFAEmailContractPresenterContract presenter;
    /**
     * Whether the view is in edit mode
     */
    private boolean isEdit;
    /**
     * Whether the view is in OTP configuration mode
     */
    private boolean isConfig;
    /**
     * Dialog shown with a loading text label
     */
    private ProgressDialog loadingDialog;
    /**
     * Argument key that identifies the calling screen
     */
    public static final String EXTRA_SCREEN = "screen";
    /**
     * Screen identifier
     */
    public static final String SCREEN_OTP = "otp";
    /**
     * Screen identifier
     */
    public static final String SCREEN_SECURITY = "security";
    /**
     * Argument key for the edit mode
     */
    public static final String EXTRA_EDIT = "edit";
    /**
     * Argument key for the email
     */
    public static final String EXTRA_EMAIL = "email";
    /**
     * Argument key for the configuration of the OTP service
     */
    public static final String OTP_CONFIG = "OTP_CONFIG";

    /**
     * Method that sets up the presenter, the editable box and its labels from the arguments
     *
     */
    private void init() {
        // A new presenter is made on every call, so each bound view gets its own subscriptions,
        // which onDestroyView disposes.
        presenter = new MFAEmailPresenter(this);
        // With no arguments, no flags are read and no labels are set, so both flags stay false and
        // the texts stay as inflated.
        if (getArguments() != null) {
            // A flag is on only for the exact string "1"; a missing key, an empty value or any
            // other text means off.
            isConfig = getArguments().getString(OTP_CONFIG, "").equals("1");
            isEdit = getArguments().getString(EXTRA_EDIT, "").equals("1");
            String email = getArguments().getString(EXTRA_EMAIL, "");
            String screen = getArguments().getString(EXTRA_SCREEN, "");
            etEmail.setText(email);
            if (isEdit) {
                tvToolbar.setText(R.string.title_edit_email);
                btnSendCode.setText(R.string.action_update_email);
            } else {
                tvToolbar.setText(R.string.title_mfa);
                btnSendCode.setText(R.string.action_send_code);
            }
            // The security screen is checked first, so it wins over config mode: logo, border and
            // the mobile option are hidden, and the mobile option gets no click listener.
            if (screen.equals(SCREEN_SECURITY)) {
                viewLogo.setVisibility(View.GONE);
                tvUseMobile.setVisibility(View.GONE);
                viewBorder.setVisibility(View.GONE);
                if (isEdit) {
                    tvMfaDesc1.setText(R.string.desc_mfa_email_edit);
                    tvMfaTitle.setText(R.string.title_edit_email);
                } else {
                    tvMfaDesc1.setText(R.string.desc_mfa_email);
                    tvMfaTitle.setText(R.string.title_mfa_email_header);
                }
            } else if (isConfig) {
                tvEmail.setVisibility(View.VISIBLE);
                etEmail.setVisibility(View.VISIBLE);
                tvMfaTitle.setText(R.string.title_mfa_email_header);
                tvMfaDesc1.setText(R.string.desc_mfa_email);
                tvUseMobile.setText(R.string.desc_mfa_use_mobile);
                tvUseMobile.setOnClickListener(view -> {
                    Map<String, String> data = new HashMap<>();
                    data.put(OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
                    // This is read without a default, so a missing screen key puts null into the
                    // data map.
                    data.put(EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN));
                    // state 16: mobile verification screen
                    Screen nextScreen = new Screen.Builder()
                            .setState(16)
                            .setStep(0)
                            .setData(data)
                            .build();
                    // The config flag and calling screen go on unchanged, so the mobile screen
                    // sees the same mode.
                    activity.changeScreen(nextScreen);
                    Utils.hideKeyboard(activity);
                });
            } else {
                // Plain mode hides the box, but the email passed in is still in it, and that is
                // what the send button submits.
                tvEmail.setVisibility(View.GONE);
                etEmail.setVisibility(View.GONE);
                tvMfaTitle.setText(R.string.title_send_code_email);
                tvMfaDesc1.setText(R.string.desc_click_below_email);
                tvUseMobile.setText(R.string.desc_need_help);
            }
        }
    }

    /**
     * Method that assigns the click events for each object in the view;
     * the send button validates the email and passes it to the presenter
     *
     */
    @Override
    public void bindViews() {
        // init must run before the listeners are set, as the send listener reads isConfig and uses
        // the presenter init creates.
        init();
        ivBackButton.setOnClickListener(view -> {
            Utils.hideKeyboard(activity);
            Handler handler = new Handler();
            // Handler() binds to the calling main looper; back runs 100 ms after the keyboard hide
            // request rather than at once.
            handler.postDelayed(() -> activity.onBackPressed(), 100);
        });
        btnSendCode.setOnClickListener(view -> {
            // The email format is checked only in config mode; otherwise the trimmed text, even if
            // empty, goes to the presenter unchecked.
            if (!isConfig || Utils.validateEmail(etEmail)) {
                Utils.hideKeyboard(activity);
                presenter.validateEmail(etEmail.getText().toString().trim());
            }
        });
        btnCancel.setOnClickListener(view -> {
            Utils.hideKeyboard(activity);
            Handler handler = new Handler();
            handler.postDelayed(() -> activity.onBackPressed(), 100);
        });
    }

    /**
     * Method that dismisses the loading dialog if it was shown
     *
     */
    @Override
    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Method that is called when the view is destroyed;
     * it clears the presenter's subscriptions
     *
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the presenter ignores new requests; a later bindViews builds a fresh
        // presenter.
        presenter.clear();
        hideLoading();
    }

    /**
     * Method that shows the loading dialog;
     * The loading dialog has a text label with loading word
     *
     */
    @Override
    public void showLoading() {
        loadingDialog = ProgressDialog.show(this.getContext(), null, getString(R.string.msg_loading), true);
    }

    /**
     * Method that shows a message as a short toast
     *
     * @param message Param with the message information to be display (text format)
     */
    @Override
    public void showMessage(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Method that is called when the email has been validated;
     * it moves to the code screen with the email data
     *
     */
    @Override
    public void successValidateEmail() {
        // The data comes from the current box text, not the server response. The email goes under
        // both "email" and "value", and "from_edit" copies the raw edit flag.
        Map<String, String> data = new HashMap<>();
        data.put("OTP_TYPE", "OTP_EMAIL");
        data.put("launch_otp", "0");
        data.put("from_edit", getArguments().getString(EXTRA_EDIT, ""));
        data.put(EXTRA_EMAIL, etEmail.getText().toString().trim());
        data.put(EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN, ""));
        data.put(OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
        data.put("value", etEmail.getText().toString().trim());
        // state 17: code screen
        Screen screen = new Screen.Builder()
                .setState(17)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }

    /**
     * Method that is called when the email validation failed
     *
     */
    @Override
    public void failedValidateEmail() {

    }

    /**
     * Method that gets the layout for the view
     *
     */
    @Override
    public int getLayout() {
        return R.layout.fragment_mfa_email;
    }

    /**
     * Method that gets the next screen if it is necessary
     *
     */
    @Override
    public Screen getNextScreen() {
        // null means this fragment names no fixed next or previous screen; moves go through
        // changeScreen.
        return null;
    }

    /**
     * Method that gets the previous screen if it is necessary
     *
     */
    @Override
    public Screen getPreviousScreen() {
        return null;
    }
}
