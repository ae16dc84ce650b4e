/*
 * Drives the one-time-code screen used when setting up, editing, deleting or logging in with
 * multi-factor authentication. bindViews calls init, which reads the mode flags and contact
 * details from the fragment arguments and hands them to a new presenter. The presenter at once
 * calls back displayOTPDescription, so fillData picks the description text and the visible
 * widgets, and either sends a code or starts a countdown. Taps on resend and confirm go to the
 * presenter, which reports back through the view contract callbacks. On a confirmed code,
 * successOTP stores the MFA settings in shared preferences and moves the host activity to the next
 * screen.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.otp;

import android.app.ProgressDialog;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.signup.ui.phone.AbstractLandingFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.Screen;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;

import java.util.HashMap;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class FragmentMFAOTP extends AbstractLandingFragment implements MFAOTPContract.MFAOTPViewContract {

    public static final String SCREEN_SECURITY = "security";
    public static final String EXTRA_FROM_EDIT = "from_edit";
    public static final String SCREEN_LOGIN = "login";
    public static final String EXTRA_DESTINATION = "destination";
    public static final String EXTRA_FROM_EDIT_CONFIRMATION = "from_edit_confirmation";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_COUNTRY_CODE = "country_code";
    public static final String EXTRA_MOBILE = "mobile";
    public static final String OTP_EMAIL = "OTP_EMAIL";
    public static final String OTP_TYPE = "OTP_TYPE";
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_FROM_DELETE = "from_delete";
    public static final String EXTRA_LAUNCH_OTP = "launch_otp";
    public static final String SCREEN_MFA_SELECTION = "mfa_selection";

    /**
     * Contact details and mode strings copied from the arguments in init; each defaults to an
     * empty string there, so the equals calls on them do not meet null. value fills the first
     * format slot of the description text.
     */
    private String email, mobile, countryCode, otpType, screen, destination, value;

    /**
     * Each flag is true only when its argument holds exactly "1"; a missing key or any other value
     * gives false.
     */
    private boolean isFromDelete, isConfig, isFromEdit, isFromEditConfirmation;

    @InjectView(R.id.iv_back_button)
    private AppCompatImageView ivBackButton;

    @InjectView(R.id.view_logo)
    private View viewLogo;

    @InjectView(R.id.tv_mfa_title)
    private AppCompatTextView tvMfaTitle;

    @InjectView(R.id.tv_mfa_desc_1)
    private AppCompatTextView tvMFADesc1;

    @InjectView(R.id.tv_havent_received)
    private AppCompatTextView tvHaventReceived;

    @InjectView(R.id.tv_use_alternate)
    private AppCompatTextView tvUseAlternate;

    @InjectView(R.id.et_otp_code)
    private GpEditText etOtpCode;

    @InjectView(R.id.cb_skip)
    private CheckBox cbSkip;

    @InjectView(R.id.btn_confirm_code)
    private AppCompatButton btnConfirmCode;

    @InjectView(R.id.tv_wrong_enter)
    private AppCompatTextView tvWrongEnter;

    @InjectView(R.id.view_border)
    private View viewBorder;


    /**
     * Set by showLoading and dismissed by hideLoading; it stays null until the first request
     * starts, which is why hideLoading checks it.
     */
    private ProgressDialog loadingDialog;

    public static final String OTP_SMS = "OTP_SMS";


    public static final String OTP_CONFIG = "OTP_CONFIG";

    /**
     * Created anew in init each time views are bound, and disposed in onDestroyView.
     */
    private MFAOTPContract.MFAOTPContractPresenterContract presenter;

    @Override
    public void bindViews() {

        // init runs before the listeners are set because it creates the presenter the click
        // handler calls, and it fills in the screen through the presenter's callback.
        init();

        ivBackButton.setOnClickListener(this);
        tvWrongEnter.setOnClickListener(this);
        btnConfirmCode.setOnClickListener(this);
        tvHaventReceived.setOnClickListener(this);

    }

    @Override
    public int getLayout() {
        return R.layout.fragment_mfa_otp;
    }

    @Override
    public Screen getNextScreen() {
        // Both directions return null; every move away from this screen is made by an explicit
        // changeScreen call instead.
        return null;
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    @Override
    public void displayOTPDescription(String type, boolean isConfig) {
        // Both arguments are ignored; fillData reads the same mode from the fields init has
        // already set.
        fillData();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // Indeterminate dialog; each call replaces the stored reference.
        loadingDialog = ProgressDialog.show(getContext(), null, getString(R.string.msg_loading), true);
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void countDownTimerResendOTP(int seconds, boolean shouldResend) {

        // While counting, the listener is removed so the label cannot trigger a resend; when the
        // countdown ends or is paused, the listener and plain text return. For example, seconds 45
        // puts "45" into the timer string's format slot.
        if (shouldResend) {
            tvHaventReceived.setOnClickListener(this);
            tvHaventReceived.setText(R.string.desc_mfa_havent_received);
        } else {
            tvHaventReceived.setOnClickListener(null);
            String time = String.valueOf(seconds);
            tvHaventReceived.setText(String.format(getString(R.string.desc_mfa_havent_received_timer), time));
        }
    }

    @Override
    public void successOTP(MFAResponse response) {

        // Edit confirmation saves nothing: it sets the launch flag to "0", so fillData passes
        // false to the resend call if this view is built again, and opens state 15 with the email
        // or state 16 with country code and mobile, both marked config and edit from the security
        // screen.
        if (isFromEditConfirmation) {
            getArguments().putString(EXTRA_LAUNCH_OTP, "0");
            HashMap<String, String> data = new HashMap<>();
            // destination is compared with the value of EXTRA_EMAIL, "email", not used as a key.
            if (destination.equals(EXTRA_EMAIL)) {
                data.put(OTP_CONFIG, "1");
                data.put("edit", "1");
                data.put(EXTRA_EMAIL, email);
                data.put(EXTRA_SCREEN, SCREEN_SECURITY);
                Screen screenModel = new Screen.Builder()
                        .setState(15)
                        .setStep(0)
                        .setData(data)
                        .build();
                activity.changeScreen(screenModel, true);
            } else {
                data.put(OTP_CONFIG, "1");
                data.put("edit", "1");
                data.put(EXTRA_COUNTRY_CODE, countryCode);
                data.put(EXTRA_MOBILE, mobile);
                data.put(EXTRA_SCREEN, SCREEN_SECURITY);
                Screen screenModel = new Screen.Builder()
                        .setState(16)
                        .setStep(0)
                        .setData(data)
                        .build();
                activity.changeScreen(screenModel, true);
            }
        } else {

            // The code from the response is stored only when present; otherwise any earlier
            // otp_key is kept.
            if (response.getData().getOtp() != null) {
                SharedPrefUtils.saveData(activity, "otp_key", response.getData().getOtp());
            }
            SharedPrefUtils.saveData(activity, "mfa_enable", true);

            // Deleting is confirmed through the method that stays: a code sent by SMS clears the
            // stored email, a code sent by email clears the stored mobile and country code,
            // matching the destination the presenter asks the server to delete.
            if (isFromDelete) {
                if (!otpType.equals(OTP_EMAIL)) {
                    SharedPrefUtils.saveData(activity, "mfa_email", "");
                } else {
                    SharedPrefUtils.saveData(activity, "mfa_mobile", "");
                    SharedPrefUtils.saveData(activity, "mfa_country_code", "");
                }
                activity.changeScreen(new Screen(18, 0), true);

            } else {
                // Setting up or logging in stores the contact that just received the code.
                if (otpType.equals(OTP_EMAIL)) {
                    SharedPrefUtils.saveData(activity, "mfa_email", email);
                } else {
                    SharedPrefUtils.saveData(activity, "mfa_mobile", mobile);
                    SharedPrefUtils.saveData(activity, "mfa_country_code", countryCode);
                }

                // From the security screen the confirmed method also becomes the default and the
                // flow goes to state 18; otherwise this is the login path, which opens state 8 and
                // completes the login with the credentials and token the activity holds.
                if (screen.equals(SCREEN_SECURITY)) {
                    if (otpType.equals(OTP_EMAIL)) {
                        SharedPrefUtils.saveData(activity, "mfa_default", "email");
                    } else {
                        SharedPrefUtils.saveData(activity, "mfa_default", "mobile");
                    }
                    activity.changeScreen(new Screen(18, 0), true);
                } else {
                    activity.changeScreen(new Screen(8, 0), true);
                    activity.didLogin(activity.getUsername(), activity.getPassword(),
                            activity.getTokenInfo());
                    GeoopApplication.instance().handleAuthenticationPerformed(activity, false, false);

                }
            }
        }
    }

    @Override
    public void failedOTP() {

    }

    @Override
    public void successResendOTP() {

        // After a code is sent on the login screen, the launch flag is set to "0" so a rebuilt
        // view does not send another one automatically.
        if (screen.equals(SCREEN_LOGIN)) {

            if (getArguments() != null)
                getArguments().putString(EXTRA_LAUNCH_OTP, "0");
        }
    }

    @Override
    public void failedResendOTP() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposes pending requests and stops the timer; the disposed presenter is not reused,
        // since init makes a new one.
        presenter.clear();
    }

    /**
     * Only the countdown stops here, and the resend label is made clickable again. Requests
     * already sent keep running until the view is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        presenter.pause();
        countDownTimerResendOTP(0, true);
    }

    @Override
    public void onClick(final View v) {

        // Back and wrong-entry both hide the keyboard and return to the previous screen.
        if (v.getId() == R.id.iv_back_button) {
            Utils.hideKeyboard(activity);

            activity.onBackPressed();

        } else if (v.getId() == R.id.tv_wrong_enter) {

            Utils.hideKeyboard(activity);
            activity.onBackPressed();

        } else if (v.getId() == R.id.tv_havent_received) {
            Utils.hideKeyboard(activity);
            // A tap always passes true, so unlike the automatic send in fillData it always
            // requests a new code; on success the restarted countdown disables this label until it
            // ends.
            if (otpType.equals(OTP_EMAIL))
                presenter.resendEmailOTP(email, true);
            else
                presenter.resendMobileOTP(countryCode, mobile, true);
        } else if (v.getId() == R.id.btn_confirm_code) {
            Utils.hideKeyboard(activity);

            // The skip checkbox state travels on as the trust-device flag of the save request;
            // email, mobile and country code come from the arguments.
            presenter.confirmOTP(etOtpCode.getText().toString(), email, mobile, countryCode, cbSkip.isChecked());
        }
    }

    private void init() {

        // The presenter's constructor only stores the view, so setOTPType below is what triggers
        // fillData.
        presenter = new MFAOTPPresenter(this);

        // Without arguments nothing is read and setOTPType is not called, so fillData never runs.
        if (getArguments() != null) {
            isConfig = getArguments().getString(OTP_CONFIG, "").equals("1");
            isFromDelete = getArguments().getString(EXTRA_FROM_DELETE, "").equals("1");
            isFromEdit = getArguments().getString(EXTRA_FROM_EDIT, "").equals("1");
            isFromEditConfirmation = getArguments().getString(EXTRA_FROM_EDIT_CONFIRMATION, "").equals("1");
            otpType = getArguments().getString(OTP_TYPE, "");
            email = getArguments().getString(EXTRA_EMAIL, "");
            mobile = getArguments().getString(EXTRA_MOBILE, "");
            countryCode = getArguments().getString(EXTRA_COUNTRY_CODE, "");
            destination = getArguments().getString(EXTRA_DESTINATION, "");
            screen = getArguments().getString(EXTRA_SCREEN, "");
            value = getArguments().getString("value", "");

            // Calls back displayOTPDescription synchronously, so fillData runs inside this call,
            // after every field above is set.
            presenter.setOTPType(otpType, screen, isConfig, isFromDelete);

        }
    }

    private void fillData() {

        int res;
        // Picks the description string: for example, non-config with OTP_SMS sets value to "SMS"
        // and res to desc_mfa_otp_non_config, while config paths other than delete keep the value
        // read from the arguments.
        if (isConfig) {

            if (isFromDelete) {
                if (otpType.equals(OTP_EMAIL)) {
                    value = "email";
                    res = R.string.desc_mfa_otp_delete_email;
                } else {
                    value = "SMS";
                    res = R.string.desc_mfa_otp_delete_mobile;
                }
            } else {
                if (isFromEdit) {
                    if (otpType.equals(OTP_EMAIL)) {
                        res = R.string.desc_mfa_otp_update_email;
                    } else {
                        res = R.string.desc_mfa_otp_update_mobile;
                    }
                } else {
                    if (isFromEditConfirmation) {
                        if (otpType.equals(OTP_EMAIL)) {
                            res = R.string.desc_mfa_otp_edit_email;
                        } else {
                            res = R.string.desc_mfa_otp_edit_mobile;
                        }
                    } else {

                        if (screen.equals(SCREEN_SECURITY)) {
                            res = R.string.desc_mfa_security_otp;
                        } else {
                            res = R.string.desc_mfa_otp;
                        }
                    }
                }
            }
        } else {

            res = R.string.desc_mfa_otp_non_config;
            if (otpType.equals(OTP_EMAIL)) {
                value = "email";
            } else {
                value = "SMS";
            }
        }


        // The first format slot gets value and the second the stored mfa_default_minutes text; the
        // result is parsed as HTML, passing the mode flag on API 24 and up, where the one-argument
        // fromHtml is deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvMFADesc1.setText(Html.fromHtml(
                    String.format(getString(res), value, SharedPrefUtils.getStringData(activity, "mfa_default_minutes")), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvMFADesc1.setText(Html.fromHtml(
                    String.format(getString(res), value, SharedPrefUtils.getStringData(activity, "mfa_default_minutes"))));
        }

        // getArguments is non-null here because fillData is only reached through init's non-null
        // branch. The launch flag defaults to "0", so a code is sent on entry only when the caller
        // set it to "1".
        String launchOTP = getArguments().getString(EXTRA_LAUNCH_OTP, "0");
        boolean shouldLaunchOTP = launchOTP.equals("1");
        if (otpType.equals(OTP_EMAIL)) {
            tvWrongEnter.setText(R.string.desc_wrong_email);
            // Outside config mode the send happens here and the countdown starts only once it
            // succeeds; in config mode the countdown starts at once without sending.
            if (!isConfig) {
                presenter.resendEmailOTP(email, shouldLaunchOTP);
            } else {
                presenter.startCountDownTimer();
            }
        } else {

            tvWrongEnter.setText(R.string.desc_wrong_mobile);
            if (!isConfig) {
                presenter.resendMobileOTP(countryCode, mobile, shouldLaunchOTP);
            } else {
                presenter.startCountDownTimer();
            }
        }

        // The security screen hides the skip box, logo, alternate link and wrong-entry link; its
        // title depends on whether this is a delete or edit flow.
        if (screen.equals(SCREEN_SECURITY)) {
            cbSkip.setVisibility(View.GONE);
            viewLogo.setVisibility(View.GONE);
            tvHaventReceived.setVisibility(View.VISIBLE);
            viewBorder.setVisibility(View.VISIBLE);
            tvUseAlternate.setVisibility(View.GONE);
            tvWrongEnter.setVisibility(View.GONE);

            if (isFromDelete || isFromEdit || isFromEditConfirmation) {
                tvMfaTitle.setText(R.string.title_mfa_otp);
            } else {
                tvMfaTitle.setText(R.string.title_mfa_otp_header);
            }


        } else {
            // Config outside the security screen shows the skip box and hides the border and
            // alternate link; tvWrongEnter's visibility is not changed here.
            if (isConfig) {
                cbSkip.setVisibility(View.VISIBLE);
                tvHaventReceived.setVisibility(View.VISIBLE);
                viewBorder.setVisibility(View.GONE);
                tvUseAlternate.setVisibility(View.GONE);
                tvMfaTitle.setText(R.string.title_mfa_otp_header);
            } else {
                cbSkip.setVisibility(View.VISIBLE);
                tvHaventReceived.setVisibility(View.VISIBLE);
                viewBorder.setVisibility(View.VISIBLE);
                tvWrongEnter.setVisibility(View.GONE);
                tvMfaTitle.setText(R.string.title_mfa_otp);

                // The alternate link appears only when both email and mobile are non-empty.
                if (!Strings.isEmpty(email) && !Strings.isEmpty(mobile)) {
                    tvUseAlternate.setVisibility(View.VISIBLE);

                    // switch to the other MFA method
                    tvUseAlternate.setOnClickListener(v -> {
                        int state;
                        HashMap<String, String> data = new HashMap<>();
                        // Opens the opposite method: when the code went to email, state 16 with
                        // the mobile details, otherwise state 15 with the email, both with
                        // OTP_CONFIG "0".
                        if (destination.equals(EXTRA_EMAIL)) {
                            state = 16;
                            data.put(EXTRA_COUNTRY_CODE, countryCode);
                            data.put(EXTRA_MOBILE, mobile);
                        } else {
                            state = 15;
                            data.put(EXTRA_EMAIL, email);
                        }
                        data.put(OTP_CONFIG, "0");
                        // This local Screen shadows the screen field inside the listener.
                        Screen screen = new Screen.Builder()
                                .setState(state)
                                .setStep(0)
                                .setData(data)
                                .build();

                        activity.changeScreen(screen);
                    });
                } else {
                    tvUseAlternate.setVisibility(View.GONE);
                }
            }
        }
    }
}
