/*
 * First landing page with log-in, new-account and no-account actions. Each click is routed to the
 * host activity's changeScreen or its web sign-up. Forward maps to the finished screen, and back
 * from step 0 maps to the exit screen.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.ui.views.SkewableImageView;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import roboguice.inject.InjectView;

public class Landing extends AbstractLandingFragment {

	@InjectView(R.id.geo_logo)
	public SkewableImageView geoLogo;
	@InjectView(R.id.login)
	public TextView login;
	@InjectView(R.id.logo)
	public View logo;
	public SharedPreferences mPrefs;
	@InjectView(R.id.new_account)
	public TextView newAccount;
	@InjectView(R.id.not_having_an_account)
	public TextView notHavingAccount;

	public static Landing newInstance() {
		return new Landing();
	}
	/**
	 * mPrefs is read from the default shared preferences here, so it stays null until the fragment
	 * is attached.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public void bindViews() {
		this.login.setOnClickListener(this);
		setButtonAnimation(this.login);
		this.newAccount.setOnClickListener(this);
		setButtonAnimation(this.newAccount);
		this.notHavingAccount.setOnClickListener(this);
	}

	@Override
	public int getLayout() {
		return R.layout.landing;
	}

	/**
	 * setFragment uses this name as the fragment tag when it replaces the container content.
	 */
	public String getName() {
		return "landing";
	}

	public Screen getNextScreen() {
		return new Screen(LandActivity.SCREEN_FINISHED, 0);
	}

	/**
	 * Any non-zero step has no previous screen and returns null; step 0 maps to exit.
	 */
	public Screen getPreviousScreen() {
		if (getStep() != 0) {
			return null;
		}
		return new Screen(LandActivity.SCREEN_EXIT, 0);
	}

	public void onClick(View v) {
		// Hides the keyboard before any navigation. Unknown ids fall through to super.onClick,
		// which the three buttons skip.
		Utils.hideKeyboard(this.activity);
		switch (v.getId()) {
		case R.id.login:
				activity.changeScreen(new Screen(LandActivity.SCREEN_LOGIN, 0));
			break;

		case R.id.new_account:
				activity.changeScreen(new Screen(LandActivity.SCREEN_NEW_ACCOUNT1, 0));
			break;

		case R.id.not_having_an_account:
			this.activity.goToWebsiteSignUp();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.INSTANCE.recordLifecycle("Landing", "Started");
	}

	@Override
	public void onStop() {
		super.onStop();
		EventLogger.INSTANCE.recordLifecycle("Landing", "Stopped");
	}
}
