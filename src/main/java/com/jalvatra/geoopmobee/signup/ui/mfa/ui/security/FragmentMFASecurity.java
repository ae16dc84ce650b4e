/*
 * Shows the multi-factor authentication security settings and lets the user turn MFA on or off,
 * and add, edit, delete or pick a default between an email method and a mobile method. State lives
 * in shared preferences, and fillData reads it to set visibility, labels and click handlers.
 * Successful presenter callbacks write new values to those preferences and then either call
 * fillData again or move to another screen. Adding, editing and deleting a method do not call the
 * server from here: they build a Screen with string data and hand it to the activity, which opens
 * state 17, while the enable flow ends in state 14.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.AbstractLandingFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.Screen;
import com.jalvatra.geoopmobee.utils.AppUtils;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;

import java.util.HashMap;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Acts as the MVP view for MFASecurityPresenter and also as the click listener for the per-method
 * popup menus, so every menu choice arrives at onMenuItemClick.
 */
public class FragmentMFASecurity extends AbstractLandingFragment implements MFASecurityContract.MFASecurityViewContract, PopupMenu.OnMenuItemClickListener {

    /**
     * These views are injected by RoboGuice from the layout named in getLayout.
     */
    @InjectView(R.id.iv_back_button)            private AppCompatImageView ivBackButton;
    @InjectView(R.id.btn_enable_mfa)            private AppCompatButton btnEnableMfa;
    @InjectView(R.id.tv_mfa_desc_read_more)     private AppCompatTextView tvMfaDescReadMore;
    @InjectView(R.id.iv_more_email)             private AppCompatImageView ivMoreEmail;
    @InjectView(R.id.iv_more_mobile)            private AppCompatImageView ivMoreMobile;
    @InjectView(R.id.tv_mfa_method)             private AppCompatTextView tvMfaMethod;
    @InjectView(R.id.tv_mfa_desc_3)             private AppCompatTextView tvMfaDesc3;
    @InjectView(R.id.view_border)               private View viewBorder;
    @InjectView(R.id.cv_email)                  private CardView cvEmail;
    @InjectView(R.id.tv_email)                  private AppCompatTextView tvEmail;
    @InjectView(R.id.tv_email_value)            private AppCompatTextView tvEmailValue;
    @InjectView(R.id.tv_default_email)          private AppCompatTextView tvDefaultEmail;
    @InjectView(R.id.cv_mobile)                 private CardView cvMobile;
    @InjectView(R.id.tv_mobile)                 private AppCompatTextView tvMobile;
    @InjectView(R.id.tv_mobile_value)           private AppCompatTextView tvMobileValue;
    @InjectView(R.id.tv_default_mobile)         private AppCompatTextView tvDefaultMobile;

    /**
     * Holds the dialog from the most recent showLoading call and stays null until the first
     * request starts, so hideLoading dismisses only that latest dialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * Created in init each time bindViews runs and disposed in onDestroyView; once cleared, it
     * cannot start new requests, so each view needs its own instance.
     */
    private MFASecurityContract.MFASecurityContractPresenterContract presenter;

    @Override
    public int getLayout() {
        return R.layout.fragment_mfa_security;
    }

    /**
     * init runs first so the presenter exists before any listener can call it and the views
     * already match stored state. Both more icons share showEmailMore, which picks the email or
     * mobile actions from the clicked view's id.
     */
    @Override
    public void bindViews() {
        init();
        ivBackButton.setOnClickListener(new SecurityHideKeyboardClickListener(this));
        btnEnableMfa.setOnClickListener(v -> {
            showConfirmationDialog();
        });
        tvMfaDescReadMore.setOnClickListener(e -> AppUtils.openMFATroubleshooting());
        ivMoreEmail.setOnClickListener(view -> showEmailMore(view));
        ivMoreMobile.setOnClickListener(view -> showEmailMore(view));
    }

    private void init(){
        presenter = new MFASecurityPresenter(this);

        fillData();
    }

    /**
     * Rebuilds the whole screen from shared preferences, so it can be called again after any
     * stored value changes. Each branch sets both visibility and listeners, so nothing from an
     * earlier call is left behind.
     */
    private void fillData(){
        String email = SharedPrefUtils.getStringData(activity, "mfa_email");
        String mobile = SharedPrefUtils.getStringData(activity, "mfa_mobile");
        String countryCode = SharedPrefUtils.getStringData(activity,"mfa_country_code");
        String mfaDefault = SharedPrefUtils.getStringData(activity,"mfa_default");

        // With MFA off, the method section is hidden and the button offers enabling. With it on,
        // the section shows and the button takes the disable label and colours.
        // showConfirmationDialog later reads this label to decide which action to offer.
        if(SharedPrefUtils.getBooleanData(activity,"mfa_enable")){
            tvMfaMethod.setVisibility(View.VISIBLE);
            tvMfaDesc3.setVisibility(View.VISIBLE);
            viewBorder.setVisibility(View.VISIBLE);
            cvEmail.setVisibility(View.VISIBLE);
            cvMobile.setVisibility(View.VISIBLE);
            btnEnableMfa.setText(R.string.action_disable_mfa);
            btnEnableMfa.setTextColor(ContextCompat.getColor(activity, R.color.geo_blue_normal));
            btnEnableMfa.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorLightGrey));
        }
        else {
            tvMfaMethod.setVisibility(View.GONE);
            tvMfaDesc3.setVisibility(View.GONE);
            viewBorder.setVisibility(View.GONE);
            cvEmail.setVisibility(View.GONE);
            cvMobile.setVisibility(View.GONE);
            btnEnableMfa.setText(R.string.action_enable_mfa);
            btnEnableMfa.setTextColor(ContextCompat.getColor(activity, R.color.geo_white_normal));
            btnEnableMfa.setBackgroundColor(ContextCompat.getColor(activity, R.color.geo_blue_normal));
        }

        // A missing or empty email turns the row into an add link that starts OTP verification for
        // an email destination.
        if(!Strings.notEmpty(email)){
            tvEmail.setText(R.string.title_add_email);
            tvEmail.setTextColor(ContextCompat.getColor(activity, R.color.geo_blue_normal));
            tvEmailValue.setVisibility(View.GONE);
            ivMoreEmail.setVisibility(View.GONE);
            tvEmail.setOnClickListener(e -> navigateOTPScreen("email"));
        }
        else {
            tvEmail.setText(R.string.title_email);
            tvEmail.setTextColor(ContextCompat.getColor(activity, R.color.colorInfo));
            tvEmailValue.setVisibility(View.VISIBLE);
            ivMoreEmail.setVisibility(View.VISIBLE);
            tvEmailValue.setText(email);
            // Replaces any add listener left by an earlier fillData call, so tapping the label no
            // longer starts the add flow once an email exists.
            tvEmail.setOnClickListener(SecurityNoOpClickListener.INSTANCE);
        }

        // The default badge appears only when both methods are stored; with one or none, both
        // badges stay hidden. When both are stored, any default other than "email" marks mobile as
        // the default.
        if(!Strings.notEmpty(email) || !Strings.notEmpty(mobile)){
            tvDefaultEmail.setVisibility(View.GONE);
            tvDefaultMobile.setVisibility(View.GONE);
        }
        else {
            if(mfaDefault.equals("email")){
                tvDefaultEmail.setVisibility(View.VISIBLE);
                tvDefaultMobile.setVisibility(View.GONE);
            }
            else {
                tvDefaultEmail.setVisibility(View.GONE);
                tvDefaultMobile.setVisibility(View.VISIBLE);
            }
        }

        if(!Strings.notEmpty(mobile)){
            tvMobile.setText(R.string.title_add_mobile);
            tvMobile.setTextColor(ContextCompat.getColor(activity, R.color.geo_blue_normal));
            tvMobileValue.setVisibility(View.GONE);
            ivMoreMobile.setVisibility(View.GONE);
            tvMobile.setOnClickListener(e -> navigateOTPScreen("mobile"));
        }
        else {
            tvMobile.setText(R.string.title_mobile);
            tvMobile.setTextColor(ContextCompat.getColor(activity, R.color.colorInfo));
            tvMobileValue.setVisibility(View.VISIBLE);
            // Country code and number are joined with no separator, so "61" and "400111222"
            // display as "61400111222". The OTP navigation methods later send this displayed text
            // as the value.
            tvMobileValue.setText(countryCode+mobile);
            ivMoreMobile.setVisibility(View.VISIBLE);
            tvMobile.setOnClickListener(SecurityNoOpClickListener.INSTANCE);
        }
    }

    /**
     * The button's current label decides the action. The enable label means MFA is off, so
     * confirming starts the enable flow; any other label means confirming disables MFA. Cancel
     * only closes the dialog.
     */
    private void showConfirmationDialog(){
        int title, message, positive;

        boolean isEnabled = btnEnableMfa.getText().equals(getString(R.string.action_enable_mfa));
        if(isEnabled){
            title = R.string.title_enable_mfa;
            message = R.string.desc_mfa_tool_tip_enable;
            positive = R.string.action_enable;
        }
        else {
            title = R.string.title_disable_mfa;
            message = R.string.desc_mfa_tool_tip_disable;
            positive = R.string.action_disable;
        }

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> {
                    // Enabling first checks the stored OTP key with the server. The reply goes to
                    // successCheckMFA, which continues to the OTP screen, so enableMFA is not
                    // called on this path.
                    if(isEnabled){
                        String mfaKey = SharedPrefUtils.getStringData(activity,"otp_key");
                        presenter.checkMFA(mfaKey);
                    }else {
                        // Disable MFA
                        presenter.enableMFA(false);
                    }
                })
                .setNegativeButton(R.string.action_cancel,null)
                .show();
    }

    @Override
    public void showLoading() {
        // The last argument makes the dialog indeterminate; each call replaces the field with a
        // new dialog.
        loadingDialog = ProgressDialog.show(getContext(), null, getString(R.string.msg_loading), true);
    }

    @Override
    public void hideLoading() {
        // Covers hideLoading arriving before any showLoading has created a dialog.
        if(loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public Screen getNextScreen() {
        // State 14, step 0, the same state the enable paths pass to changeScreen.
        return new Screen(14, 0);
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    /**
     * Inflates one menu holding both methods' items and hides the three that belong to the other
     * method, so the popup shows only the tapped row's actions. On the row that is the current
     * default, make-default and delete are hidden and only edit remains. For example, with default
     * "email" the email popup shows just edit, while the mobile popup shows all three.
     */
    private void showEmailMore(View view){
        PopupMenu popupMenu = new PopupMenu(view.getContext(),view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        popupMenu.setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.menu_mfa_method, popupMenu.getMenu());

        if(view.getId() == R.id.iv_more_email){
            // Email
            boolean isDefault = SharedPrefUtils.getStringData(activity, "mfa_default").equals("email");
            popupMenu.getMenu().findItem(R.id.menu_make_default_email).setVisible(!isDefault);
            popupMenu.getMenu().findItem(R.id.menu_delete_email).setVisible(!isDefault);
            popupMenu.getMenu().findItem(R.id.menu_edit_email).setVisible(true);

            // Mobile
            popupMenu.getMenu().findItem(R.id.menu_make_default_mobile).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_delete_mobile).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_edit_mobile).setVisible(false);
        }else {
            // Email
            popupMenu.getMenu().findItem(R.id.menu_make_default_email).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_delete_email).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_edit_email).setVisible(false);

            // Mobile
            boolean isDefault = SharedPrefUtils.getStringData(activity, "mfa_default").equals("mobile");
            popupMenu.getMenu().findItem(R.id.menu_make_default_mobile).setVisible(!isDefault);
            popupMenu.getMenu().findItem(R.id.menu_delete_mobile).setVisible(!isDefault);
            popupMenu.getMenu().findItem(R.id.menu_edit_mobile).setVisible(true);
        }

        popupMenu.show();
    }

    /**
     * Returns true for the six handled items and false for any other id, which reports the click
     * as not handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.menu_make_default_email:
                // Switching the default goes straight to the server; successSwitchMethodMFA then
                // stores the new default and redraws.
                presenter.switchMFAMethod("email");
                return true;
            case R.id.menu_make_default_mobile:
                presenter.switchMFAMethod("mobile");
                return true;
            case R.id.menu_delete_email:
                // Deleting a method goes through OTP verification instead of a direct presenter
                // call.
                deleteEmailMFAMethod();
                return true;
            case R.id.menu_delete_mobile:
                deleteMobileMFAMethod();
                return true;
            case R.id.menu_edit_email:
                navigateOTPScreen("email");
                return true;
            case R.id.menu_edit_mobile:
                navigateOTPScreen("mobile");
                return true;
        }
        return false;
    }

    /**
     * Disposing the presenter's subscriptions stops replies that arrive after the view is gone
     * from reaching callbacks that would touch destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.clear();
    }

    /**
     * Delete is shown on the email popup only when mobile is the default, so the confirming code
     * goes by SMS to the mobile. The value is the displayed number, including the country code.
     * from_delete marks the OTP flow as a deletion.
     */
    private void deleteEmailMFAMethod(){
        HashMap<String, String> data = new HashMap<>();
        data.put("OTP_TYPE", "OTP_SMS");
        data.put("OTP_CONFIG", "0");
        data.put("launch_otp", "1");
        data.put("screen", "security");
        data.put("from_delete", "1");
        data.put("mobile", SharedPrefUtils.getStringData(activity,"mfa_mobile"));
        data.put("country_code", SharedPrefUtils.getStringData(activity,"mfa_country_code"));
        data.put("destination", "mobile");
        data.put("value", tvMobileValue.getText().toString());
        Screen screen = new Screen.Builder()
                .setState(17)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }

    /**
     * Mirror of deleteEmailMFAMethod: email is the remaining default here, so the code goes by
     * email to the address shown on screen.
     */
    private void deleteMobileMFAMethod(){
        HashMap<String, String> data = new HashMap<>();
        data.put("OTP_TYPE", "OTP_EMAIL");
        data.put("OTP_CONFIG", "0");
        data.put("launch_otp", "1");
        data.put("screen", "security");
        data.put("email", tvEmailValue.getText().toString());
        data.put("from_delete", "1");
        data.put("destination", "email");
        data.put("value", tvEmailValue.getText().toString());
        Screen screen = new Screen.Builder()
                .setState(17)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }

    @Override
    public void successEnableMFA(MFAResponse response, boolean isEnable) {
        // Stored MFA details are cleared only for an HTTP 200 reply to a disable request. Any reply
        // to an enable request takes the enable branch and marks MFA enabled. A non-200 reply to a
        // disable changes nothing.
        if(response.getHttpCode() == 200 && !isEnable){
            // Disable MFA
            SharedPrefUtils.saveData(activity,"otp_key","");
            SharedPrefUtils.saveData(activity,"mfa_email","");
            SharedPrefUtils.saveData(activity,"mfa_mobile","");
            SharedPrefUtils.saveData(activity,"mfa_country_code","");
            SharedPrefUtils.saveData(activity,"mfa_default","");
            SharedPrefUtils.saveData(activity,"mfa_default_minutes","");
            SharedPrefUtils.saveData(activity,"mfa_enable",false);
            // Redrawing with the cleared values hides the method section and restores the enable
            // button.
            fillData();
        }else if(isEnable){
            // Enable MFA
            SharedPrefUtils.saveData(activity,"mfa_enable",true);
            // This path opens state 14 with OTP_CONFIG "0", while successCheckMFA opens the same
            // state with "1".
            HashMap<String,String> data = new HashMap<>();
            data.put("screen","security");
            data.put("OTP_CONFIG", "0");
            Screen screen = new Screen.Builder()
                    .setState(14)
                    .setStep(0)
                    .setData(data)
                    .build();
            activity.changeScreen(screen);
        }
    }

    @Override
    public void failedEnableMFA() { }

    @Override
    public void successDeleteMethodMFA(String method) {
        // Whichever method is removed, the other becomes the stored default. Removing mobile also
        // clears its country code. The redraw then shows the add link for the removed row and
        // hides both default badges.
        if(method.equals("email")){
            SharedPrefUtils.saveData(activity, "mfa_default","mobile");
            SharedPrefUtils.saveData(activity,"mfa_email","");
        }else {
            SharedPrefUtils.saveData(activity, "mfa_default","email");
            SharedPrefUtils.saveData(activity,"mfa_country_code","");
            SharedPrefUtils.saveData(activity,"mfa_mobile","");
        }

        fillData();
    }

    @Override
    public void successSwitchMethodMFA(String method) {
        // Stores the requested destination instead of reading one from the reply, then redraws so
        // the badges and popup options follow.
        SharedPrefUtils.saveData(activity, "mfa_default", method);
        fillData();
    }

    /**
     * The code goes to the current default method, not to the method being added or edited. With
     * default "email", the type is OTP_EMAIL and the value is the shown email; otherwise it is
     * OTP_SMS with the shown country code and number. destination names the method being changed,
     * so adding a mobile while email is the default sends the code by email with destination
     * "mobile".
     */
    private void navigateOTPScreen(String destinationType){
        HashMap<String,String> data = new HashMap<>();

        if(SharedPrefUtils.getStringData(activity, "mfa_default").equals("email")){
            data.put("OTP_TYPE", "OTP_EMAIL");
            data.put("value", tvEmailValue.getText().toString());
        }else {
            data.put("OTP_TYPE", "OTP_SMS");
            data.put("value", tvMobileValue.getText().toString());
        }

        data.put("destination", destinationType);
        data.put("email", tvEmailValue.getText().toString());
        data.put("mobile", SharedPrefUtils.getStringData(activity,"mfa_mobile"));
        data.put("country_code", SharedPrefUtils.getStringData(activity,"mfa_country_code"));
        data.put("OTP_CONFIG", "0");
        data.put("launch_otp", "1");
        data.put("screen", "security");
        data.put("from_edit", "0");
        data.put("from_edit_confirmation", "1");

        Screen screen = new Screen.Builder()
                .setState(17)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }

    @Override
    public void successCheckMFA(CheckMFAResponse response) {
        // The code expiry is stored from every reply, and state 14 opens whatever the reply says;
        // only the method details below depend on a condition.
        SharedPrefUtils.saveData(activity,"mfa_default_minutes",response.getMfaCodeExpiration());

        // If the OTP is not trusted, store the user's MFA method details
        if(response.isMfaUserEnabled() && !response.isMfaOtpTrusted() && response.getData() != null){
            SharedPrefUtils.saveData(activity,"mfa_default", response.getData().getDestination());
            SharedPrefUtils.saveData(activity,"mfa_default_minutes",response.getMfaCodeExpiration());
            SharedPrefUtils.saveData(activity,"mfa_country_code", response.getData().getCountryCode());
            SharedPrefUtils.saveData(activity,"mfa_mobile", response.getData().getMobile());
            SharedPrefUtils.saveData(activity,"mfa_email", response.getData().getEmail());
        }

        HashMap<String,String> data = new HashMap<>();
        data.put("screen","security");
        // OTP_CONFIG is "1" here, unlike the "0" used by successEnableMFA and by the OTP
        // navigation methods.
        data.put("OTP_CONFIG", "1");
        Screen screen = new Screen.Builder()
                .setState(14)
                .setStep(0)
                .setData(data)
                .build();
        activity.changeScreen(screen);
    }
}
