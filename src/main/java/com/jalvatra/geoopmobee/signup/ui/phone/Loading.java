/*
 * Static loading page that binds no views and inflates landing_loading. Both navigation methods
 * return null, so it names no screen before or after it. Its start and stop are logged.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

public class Loading extends AbstractLandingFragment {

	@Override
	public void onStart() {
	    super.onStart();
	    EventLogger.INSTANCE.recordLifecycle("Loading", "Started");
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EventLogger.INSTANCE.recordLifecycle("Loading", "Stopped");
	}
    @Override
    public void bindViews() {
    }

    @Override
    public int getLayout() {
        return R.layout.landing_loading;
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
