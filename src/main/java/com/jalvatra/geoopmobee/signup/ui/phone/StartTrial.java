/*
 * On its first resume, jumps straight to screen (5, 0). The trialStarted flag makes any later
 * resume of the same instance finish the activity instead.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.utils.Utils;

public class StartTrial extends AbstractLandingFragment {
  /**
   * Held per fragment instance, so a newly created fragment starts at false again.
   */
  public boolean trialStarted = false;

  @Override
  public void bindViews() {

  }

  @Override
  public int getLayout() {
    return R.layout.landing_start_trial;
  }

  @Override
  public Screen getNextScreen() {
    return new Screen(5, 0);
  }

  @Override
  public Screen getPreviousScreen() {
    return new Screen(10, 0);
  }

  @Override
  public void onResume() {
    super.onResume();
    if(!trialStarted) {
      trialStarted = true;
      Utils.say("StartingTrial");
      activity.changeScreen(new Screen(5, 0));
    } else {
      Utils.say("Cannot start another trial");
      getActivity().finish();
    }
  }
}
