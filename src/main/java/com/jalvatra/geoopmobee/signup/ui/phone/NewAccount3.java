/*
 * Runs the final sign-up step, which shows the email collected earlier and validates the password,
 * its confirmation and acceptance of the terms, then creates the account and logs in with the same
 * credentials. Password fields are validated when they lose focus and reset when they gain it;
 * each carries a tag naming its validation method. Whether the terms were accepted is kept on the
 * activity: tapping the terms field opens screen 12, and onResume clears the terms error if the
 * user accepted there. signUp disables Next and shows progress until the create-account action
 * completes, and only a fully successful result goes on to Login.doLegacyLogin with this step's
 * next screen.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvatra.geoop.api.SignUpModel;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.CreateAccountCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class NewAccount3 extends AbstractLandingFragment {
  @InjectView(R.id.next)
  private TextView next;
  @InjectView(R.id.username)
  private TextView username;
  @InjectView(R.id.password)
  private GpEditText password;
  @InjectView(R.id.confrim_password)
  private GpEditText confirmPassword;
  @InjectView(R.id.progress)
  private View progress;
  @InjectView(R.id.terms_and_conditions)
  private GpEditText tAndc;

  /**
   * Entering a field clears its error, and leaving it validates it.
   */
  private final View.OnFocusChangeListener mFocusChanged = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if(v instanceof EditText) {
        EditText editText = (EditText) v;
        if(hasFocus) {
          resetField(editText);
        } else {
          validateField(editText);
        }
      }
    }
  };

  public static Fragment newInstance(int step) {
    Bundle data = new Bundle();
    data.putInt("step", step);
    Fragment f = new NewAccount3();
    f.setArguments(data);
    return f;
  }

  private void signUp() {
    // Next is disabled first so a second tap cannot dispatch another create request while this one
    // runs.
    next.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    GeoopApplication.handleLogoutPerformed(null, true);
    final SignUpModel model = activity.signUpModel;
    // Fills in the model's time zone immediately before the model is sent.
    model.setTimeZone();
    BaseAction action = new CreateAccountCommandAction(model);
    action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
      @Override
      public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        // Runs for both success and failure, so the form is usable again after a refused sign-up.
        next.setEnabled(true);
        progress.setVisibility(View.GONE);
        // A refused sign-up has already said why; no login follows it.
        if (!((PagedActionResult) result).isAllSuccessful()) return;
        String email = model.getEmail();
        String password = model.getPassword();
        // Email and password are read back from the model; validatePassword stored the password
        // there during validation.
        Login.doLegacyLogin(email, password, activity, getNextScreen(), next, null, true);
      }
    });
    action.dispatchAction();
  }
  private boolean validate() {
    boolean valid = true;
    // Uses &= so both password checks run and show their errors even when the first one fails.
    valid &= validateConfirmPassword();
    valid &= validatePassword();
    if(!activity.hasAcceptedTermsAndConditions()) {
      valid = false;
      // Validity state 2 marks a field as invalid and 0 clears it; the same values are used
      // throughout this class.
      tAndc.setValidityState(2);
    } else {
      tAndc.setValidityState(0);
    }
    return valid;
  }

  @Override
  public void bindViews() {
    next.setOnClickListener(this);
    setButtonAnimation(next);
    username.setText(activity.signUpModel.getEmail());
    password.setOnFocusChangeListener(mFocusChanged);
    password.setTag(R.id.field_validation_method, "validatePassword");
    confirmPassword.setOnFocusChangeListener(mFocusChanged);
    confirmPassword.setTag(R.id.field_validation_method, "validateConfirmPassword");
    tAndc.setOnClickListener(this);
    // Not focusable, so a tap reaches onClick and opens the terms screen instead of starting text
    // entry.
    tAndc.setFocusable(false);
    tAndc.setFocusableInTouchMode(false);
  }

  @Override
  public int getLayout() {
    return R.layout.landing_new_account_s3;
  }

  @Override
  public Screen getNextScreen() {
    return new Screen(6, 0);
  }

  @Override
  public Screen getPreviousScreen() {
    return new Screen(3, 2);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next:
        if (validate()) {
          signUp();
        }
        break;
      case R.id.terms_and_conditions:
        activity.changeScreen(new Screen(12, 0));
        break;
      default:
        super.onClick(v);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the error only when the field was marked invalid and the terms have since been
    // accepted on the terms screen.
    if(tAndc.getValidityState() == 2 && activity.hasAcceptedTermsAndConditions()) {
      tAndc.setError(null);
      tAndc.setValidityState(0);
    }
  }

  public boolean validateConfirmPassword() {
    HashMap<String, Object> options = new HashMap<>();
    options.put("min", 6);
    options.clear();
    // The confirmation must equal the current password field text, not the value stored in the
    // model.
    options.put("equalsTo", password.getText().toString());
    boolean isValid = validateField(confirmPassword, new StringValidator(options), "Confirm Password", "Password");
    if(!isValid) {
      confirmPassword.setValidityState(2);
    } else {
      confirmPassword.setValidityState(0);
    }
    return isValid;
  }

  public boolean validatePassword() {
    HashMap<String, Object> options = new HashMap<String, Object>();
    options.put("min", 6);
    StringValidator validator = new StringValidator(options);
    boolean isValid = validateField(password, validator, "Password");
    if(!isValid) {
      password.setValidityState(2);
    } else {
      // The password reaches the model only after it passes the six-character minimum.
      activity.signUpModel.setValue("password", password.getText().toString());
      password.setValidityState(0);
    }
    return isValid;
  }
}
