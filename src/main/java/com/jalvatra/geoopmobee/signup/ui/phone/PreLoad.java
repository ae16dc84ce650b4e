/*
 * Shows a preload layout and starts loading the session on every resume, handing the result to
 * PreLoadSessionListener. It has no navigation of its own, so both screen getters return null.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopSession;

public class PreLoad extends AbstractLandingFragment {
  /**
   * Created once per fragment and reused on every resume.
   */
  private final GeoopSession.OnSessionLoadedListener mSessionListener = new PreLoadSessionListener(this);
  @Override
  public void onResume() {
    super.onResume();
    GeoopSession.loadSession(mSessionListener);
  }

  @Override
  public void bindViews() {

  }

  @Override
  public int getLayout() {
    return R.layout.landing_preload;
  }

  @Override
  public Screen getNextScreen() {
    return null;
  }

  @Override
  public Screen getPreviousScreen() {
    return null;
  }
}
