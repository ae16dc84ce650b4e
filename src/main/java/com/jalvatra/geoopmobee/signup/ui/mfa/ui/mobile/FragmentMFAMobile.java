/*
 * Collects or confirms a mobile number for SMS one-time codes and hands it to the next signup
 * step. bindViews first runs init, which creates the presenter, fills the inputs from the fragment
 * arguments and picks one of three layouts: the security screen, config mode with an email option,
 * or a plain send-code view with the inputs hidden. The send button checks both fields and asks
 * the presenter to validate the number. On success, successValidateMobile moves to state 17 with
 * the number in its data map. The country field opens a picker dialog, and onItemClick writes the
 * chosen code into countryCode, the same field the send action reads.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.AbstractLandingFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.CountryInfo;
import com.jalvatra.geoopmobee.signup.ui.phone.Screen;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class FragmentMFAMobile extends AbstractLandingFragment implements MFAMobileContract.MFAMobileViewContract, CountryCodeAdapter.ItemClickListener {
    /**
     * Compared with the EXTRA_SCREEN argument to select the security-screen layout.
     */
    public static final String SCREEN_SECURITY = "security";

    /**
     * Argument keys; the flag arguments count as true only when their value is exactly "1".
     */
    public static final String OTP_CONFIG = "OTP_CONFIG";
    public static final String EXTRA_COUNTRY_CODE = "country_code";
    public static final String EXTRA_MOBILE = "mobile";
    public static final String EXTRA_EDIT = "edit";
    public static final String EXTRA_SCREEN = "screen";

    @InjectView(R.id.view_logo)
    private View viewLogo;
    @InjectView(R.id.iv_back_button)
    private AppCompatImageView ivBackButton;
    @InjectView(R.id.tv_toolbar)
    private AppCompatTextView tvToolbar;

    @InjectView(R.id.tv_mfa_title)
    private AppCompatTextView tvMfaTitle;
    @InjectView(R.id.tv_mfa_desc_1)
    private AppCompatTextView tvMfaDesc1;
    @InjectView(R.id.tv_mobile)
    private AppCompatTextView tvMobile;
    @InjectView(R.id.tv_use_email)
    private AppCompatTextView tvUseEmail;
    @InjectView(R.id.et_country_mobile)
    private GpEditText etCountryMobile;
    @InjectView(R.id.et_mobile)
    private GpEditText etMobile;
    @InjectView(R.id.view_border)
    private View viewBorder;
    @InjectView(R.id.btn_send_code)
    private AppCompatButton btnSendCode;
    @InjectView(R.id.btn_cancel)
    private AppCompatButton btnCancel;

    private boolean isConfig;
    private boolean isEdit;
    /**
     * The code sent to the presenter; it is seeded from the arguments and replaced by the picker,
     * not read back from the text field.
     */
    private String countryCode;

    /**
     * Replaced on every showLoading, so hideLoading dismisses only the most recent dialog.
     */
    private ProgressDialog loadingDialog;
    private Dialog countryCodeDialog;

    /**
     * Created in init and cleared in onDestroyView, which disposes any request still running.
     */
    private MFAMobileContract.MFAMobileContractPresenterContract presenter;

    @Override
    public int getLayout() {
        return R.layout.fragment_mfa_mobile;
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    @Override
    public Screen getNextScreen() {
        return null;
    }

    private void init() {
        presenter = new MFAMobilePresenter(this);

        // Without arguments, nothing below runs: both flags stay false, countryCode stays null and
        // every title keeps its layout text.
        if (getArguments() != null) {
            // A missing key defaults to the empty string, so the flag is false.
            isConfig = getArguments().getString(OTP_CONFIG, "").equals("1");
            isEdit = getArguments().getString(EXTRA_EDIT, "").equals("1");
            String screen = getArguments().getString(EXTRA_SCREEN, "");
            countryCode = getArguments().getString(EXTRA_COUNTRY_CODE, "");
            String mobileNumber = getArguments().getString(EXTRA_MOBILE, "");

            // Pre-filling both fields lets the send button pass validation without the user
            // picking a country again.
            etCountryMobile.setText(countryCode);
            etMobile.setText(mobileNumber);

            if(isEdit) {
                tvToolbar.setText(R.string.title_edit_mobile);
                btnSendCode.setText(R.string.action_update_mobile);

            }
            else {
                tvToolbar.setText(R.string.title_mfa);
                btnSendCode.setText(R.string.action_send_code);

            }

            // This check comes before isConfig, so the security screen wins even in config mode,
            // and the inputs keep the visibility set in the layout.
            if (screen.equals(SCREEN_SECURITY)) {
                viewLogo.setVisibility(View.GONE);
                tvUseEmail.setVisibility(View.GONE);
                viewBorder.setVisibility(View.GONE);

                if(isEdit){
                    tvMfaDesc1.setText(R.string.desc_mfa_mobile_edit);
                    tvMfaTitle.setText(R.string.title_edit_mobile);
                }
                else {
                    tvMfaDesc1.setText(R.string.desc_mfa_mobile);
                    tvMfaTitle.setText(R.string.title_mfa_mobile_header);
                }
            } else if (isConfig) {
                tvMobile.setVisibility(View.VISIBLE);
                etCountryMobile.setVisibility(View.VISIBLE);
                etMobile.setVisibility(View.VISIBLE);

                tvMfaTitle.setText(R.string.title_mfa_mobile_header);
                tvMfaDesc1.setText(R.string.desc_mfa_mobile);
                tvUseEmail.setText(R.string.desc_mfa_use_email);

                // Tapping the email option moves to state 15 and carries the OTP_CONFIG and screen
                // arguments forward.
                tvUseEmail.setOnClickListener(view -> {
                    HashMap<String, String> data = new HashMap<>();
                    data.put(OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
                    data.put(EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN));

                    Screen screen1 = new Screen.Builder()
                            .setState(15)
                            .setStep(0)
                            .setData(data)
                            .build();

                    activity.changeScreen(screen1);
                });

            } else {
                tvMobile.setVisibility(View.GONE);
                etCountryMobile.setVisibility(View.GONE);
                etMobile.setVisibility(View.GONE);

                tvMfaTitle.setText(R.string.title_send_code_mobile);
                tvMfaDesc1.setText(R.string.desc_click_below_mobile);
                tvUseEmail.setText(R.string.desc_need_help);
            }
        }
    }

    @Override
    public void bindViews() {
        init();
        ivBackButton.setOnClickListener(v -> {
            Utils.hideKeyboard(activity);
            // Going back is posted to run 100 ms later on the main thread, not straight after the
            // keyboard-hide call.
            new Handler().postDelayed(() -> activity.onBackPressed(), 100);
        });

        btnSendCode.setOnClickListener(view -> {
            // The checks short-circuit, so if the country field is empty the mobile field is not
            // checked.
            if (Utils.validateEmptyField(etCountryMobile)
                    && Utils.validateEmptyField(etMobile)) {
                Utils.hideKeyboard(activity);
                // Sends the mobile text untrimmed, while successValidateMobile trims it before
                // building the next screen's data.
                presenter.validateMobile(countryCode, etMobile.getText().toString());
            }
        });

        btnCancel.setOnClickListener(view -> {
            Utils.hideKeyboard(activity);
            new Handler().postDelayed(() -> activity.onBackPressed(), 100);
        });

        etCountryMobile.setOnClickListener(view -> showCountryCodePickerDialog());
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing first stops a late response from reaching this view; then any loading dialog
        // still shown is dismissed.
        presenter.clear();
        hideLoading();
    }

    @Override
    public void onItemClick(int position, CountryInfo country) {
        // Refers to the dialog from the latest showCountryCodePickerDialog call, which is the only
        // place this listener is registered.
        countryCodeDialog.dismiss();
        // Uses the same cut at the first dot as the adapter, so a value printing as 61.0 becomes
        // 61, matching the row the user tapped.
        countryCode = String.valueOf(country.getCode()).split("\\.")[0];
        // Clears any error left on the field by an earlier empty-field check.
        etCountryMobile.setError(null);
        etCountryMobile.setText(countryCode);
    }

    public void showCountryCodePickerDialog() {
        // A new dialog and adapter are built on every tap, reading the country list from the
        // activity each time.
        countryCodeDialog = new Dialog(activity);
        countryCodeDialog.setTitle(R.string.select_country_code);
        countryCodeDialog.setCancelable(true);
        countryCodeDialog.setCanceledOnTouchOutside(true);
        countryCodeDialog.setContentView(R.layout.dialog_country_code_picker);

        // Set up country code list
        RecyclerView rvCountryCode = (RecyclerView) countryCodeDialog.findViewById(R.id.rv_country_code);
        rvCountryCode.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvCountryCode.setHasFixedSize(true);

        // Initialize countries
        CountryCodeAdapter adapter = new CountryCodeAdapter(activity.getCountries());
        adapter.setOnItemClickListener(this);

        // Attach the adapter to the recycler view to populate items
        rvCountryCode.setAdapter(adapter);
        countryCodeDialog.show();
    }

    @Override
    public void showLoading() {
        // An indeterminate dialog, kept in loadingDialog so that hideLoading can dismiss it.
        loadingDialog = ProgressDialog.show(getContext(), null,
                getString(R.string.msg_loading), true);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void successValidateMobile() {
        // The next screen receives the flags passed through from the arguments plus the number;
        // for example, countryCode "61" with input " 400111 " stores mobile "400111" and value
        // "61400111".
        HashMap<String, String> data = new HashMap<>();
        data.put("OTP_TYPE", "OTP_SMS");
        data.put(OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
        data.put("launch_otp", "0");
        data.put("from_edit", getArguments().getString(EXTRA_EDIT, ""));
        data.put(EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN, ""));

        data.put(EXTRA_MOBILE, etMobile.getText().toString().trim());
        data.put(EXTRA_COUNTRY_CODE, countryCode);
        data.put("value", countryCode + etMobile.getText().toString().trim());

        Screen screen = new Screen.Builder()
                .setState(17)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }

    @Override
    public void failedValidateMobile() {

    }
}
