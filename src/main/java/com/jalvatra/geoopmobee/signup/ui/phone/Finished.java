/*
 * Screen with no layout that closes the hosting LandActivity as soon as it resumes; it is state 10
 * in the fragments array.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

public class Finished extends AbstractLandingFragment {
	@Override
	public void bindViews() {
	}

	@Override
	public Screen getPreviousScreen() {
		return null;
	}

	@Override
	public Screen getNextScreen() {
		return null;
	}

	@Override
	public int getLayout() {
		// Returning 0 makes the base onCreateView skip inflation.
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.finish();
	}
}
