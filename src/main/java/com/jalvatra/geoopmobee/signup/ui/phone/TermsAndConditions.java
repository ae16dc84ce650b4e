/*
 * Shows terms text read with Utils.getFileText and rendered through Html.fromHtml. Accept and
 * reject record the choice on the activity and pop the back stack, returning to the screen that
 * opened the terms, where NewAccount3.onResume reads the new state.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.utils.Utils;

import roboguice.inject.InjectView;

public class TermsAndConditions extends AbstractLandingFragment {
  @InjectView(R.id.accept)
  private View accept;
  @InjectView(R.id.reject)
  private View reject;
  @InjectView(R.id.terms_and_conditions)
  private TextView termsAndConditions;

  @Override
  public void bindViews() {
    setButtonAnimation(accept);
    setButtonAnimation(reject);
    accept.setOnClickListener(this);
    reject.setOnClickListener(this);
    termsAndConditions.setText(Html.fromHtml(Utils.getFileText(getActivity(), "terms_and_conditions")));
  }

  @Override
  public int getLayout() {
    return R.layout.landing_terms_and_conditions;
  }

  @Override
  public Screen getNextScreen() {
    return new Screen(4, 2);
  }

  @Override
  public Screen getPreviousScreen() {
    return new Screen(4, 2);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.accept:
        activity.termsAndConditionsAccepted(true);
        // Pops the back stack instead of calling changeScreen, so getNextScreen is not used for
        // leaving this screen.
        getFragmentManager().popBackStack();
        break;
      case R.id.reject:
        activity.termsAndConditionsAccepted(false);
        getFragmentManager().popBackStack();
        break;
      default:
        super.onClick(view);
    }
  }
}
