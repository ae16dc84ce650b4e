/*
 * Hosts the sign-up and login flow in a single fragment container. Each Screen, a state constant
 * plus a step, is turned into a landing fragment by AbstractLandingFragment.newInstance and
 * swapped in by setFragment. On creation, handleIntent first routes the settings, password-reset
 * and MFA intents. Otherwise the pre-load screen is shown and the country list is loaded, or
 * signUpModel is read back on recreation. The activity also holds data shared by its fragments:
 * username, password, token, terms acceptance and the sign-up model. didLogin stores a successful
 * login in preferences and in the system AccountManager.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.newrelic.agent.android.NewRelic;
import com.jalvatra.geoop.api.SignUpModel;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.login.models.TokenInfo;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.preferences.GPSTrackingPreference;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.sign_up_tutorial)
public class LandActivity extends RoboSherlockFragmentActivity {

	/**
	 * Screen state codes carried by Screen objects; setFragment uses them to choose back-stack and
	 * animation handling. The 19 values cover 0 to 18 with no repeats.
	 */
	public static final int SCREEN_CHANGE_PASSWORD = 11;
	public static final int SCREEN_EXIT = 10;
	public static final int SCREEN_FINISHED = 9;
	public static final int SCREEN_INTRO = 5;
	public static final int SCREEN_LANDING = 1;
	public static final int SCREEN_LOADING = 8;
	public static final int SCREEN_LOGIN = 13;
	public static final int SCREEN_MFA_EMAIL = 15;
	public static final int SCREEN_MFA_MOBILE = 16;
	public static final int SCREEN_MFA_OTP = 17;
	public static final int SCREEN_MFA_SECURITY = 18;
	public static final int SCREEN_MFA_SELECTION = 14;
	public static final int SCREEN_NEW_ACCOUNT1 = 2;
	public static final int SCREEN_NEW_ACCOUNT2 = 3;
	public static final int SCREEN_NEW_ACCOUNT3 = 4;
	public static final int SCREEN_PRE_LOAD = 0;
	public static final int SCREEN_START_TRIAL = 6;
	public static final int SCREEN_TERMS_AND_CONDITIONS = 12;
	public static final int SCREEN_TROUBLE = 7;

	public static long SHORT_DURATION = 100;
	public static long VERY_SHORT_DURATION = 30;
	/**
	 * Filled lazily by getCountries and cleared in onDestroy; null means the list has not been
	 * loaded yet.
	 */
	public ArrayList<CountryInfo> mCountries;

	private String password;
	private TokenInfo tokenInfo;
	private String username;
	/**
	 * Replaced from the saved-state bundle in onCreate when the activity is recreated, so sign-up
	 * input survives recreation.
	 */
	public SignUpModel signUpModel = new SignUpModel(new Values());
	private boolean mTermsAndConditionsAccepted = false;
	/**
	 * goToWebsiteSignUp appends the page path directly with no separator, so any separator has to
	 * come from this value.
	 */
	private String BASE_URL = GeoopApplication
			.getUrl(GeoopApplication.SERVERS.WWW);

	private void checkForCrashes() {
	}

	private void checkForUpdates() {
	}

	private AbstractLandingFragment getFragment(Screen screen) {
		return AbstractLandingFragment.newInstance(screen);
	}

	/**
	 * Returns false when the intent is fully handled here. show_settings opens the GPS tracking
	 * preferences and finishes this activity. The reset-password and MFA actions jump straight to
	 * their screens with the back stack cleared. setIntent keeps getIntent() in step with an
	 * intent that arrives through onNewIntent, and the MFA checks in onCreate and onResume read
	 * that intent.
	 */
	private boolean handleIntent(Intent intent) {
		boolean shouldContinue = true;
		if (intent != null) {
			boolean showSettings = intent.getBooleanExtra("show_settings",
					false);
			if (showSettings) {
				Intent settingsintent = new Intent(this,
						GPSTrackingPreference.class);
				startActivity(settingsintent);
				finish();
				shouldContinue = false;
			} else if ("com.jalvatra.geoopmobee.intent.ACTION_RESET_PASSWORD".equals(intent.getAction())) {
				setIntent(intent);
				Screen s = new Screen(SCREEN_CHANGE_PASSWORD, 0);
				changeScreen(s, true);
				shouldContinue = false;
			} else if ("com.jalvatra.geoopmobee.intent.MFA".equals(intent.getAction())) {
				setIntent(intent);
				Screen s = new Screen(SCREEN_MFA_SECURITY, 0);
				changeScreen(s, true);
				shouldContinue = false;
			}
		}

		return shouldContinue;
	}

	private void setFragment(Screen screen, boolean cleanBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Pops every back-stack entry and runs the pops at once, so the replace below starts from
		// an empty stack. Failures here are only logged.
		if (cleanBackStack) {
			FragmentManager fm = getSupportFragmentManager();
			try {
				fm.popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fm.executePendingTransactions();
			} catch (Exception e) {
				Ln.e(e);
			}
		}

		AbstractLandingFragment fragment = getFragment(screen);
		if (fragment != null) {
			// Pre-load, landing, login, MFA security and change-password are not added to the back
			// stack, so popping never reverses their replace. Every other screen slides in and is
			// stacked under its fragment name.
			if (screen.getState() != SCREEN_PRE_LOAD
					&& screen.getState() != SCREEN_LANDING
					&& screen.getState() != SCREEN_LOGIN
					&& screen.getState() != SCREEN_MFA_SECURITY
					&& screen.getState() != SCREEN_CHANGE_PASSWORD) {
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right);
				transaction.addToBackStack(fragment.getName());
			}
			// MFA security gets the slide animations but still stays off the back stack.
			if (screen.getState() == SCREEN_MFA_SECURITY) {
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right);
			}

			transaction.replace(R.id.fragment_container, fragment,
					fragment.getName());
		}
		// Commits even when no fragment was created; the empty transaction leaves the current
		// content in place.
		transaction.commit();
	}

	private void setupNewRelic() {
		NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this.getApplication());
	}

	public void changeScreen(Screen screen) {
		changeScreen(screen, false);
	}

	public void didLogin(String name, String password, TokenInfo info) {
		
		// Computes the expiry before serialising, so the stored token JSON includes it.
		info.calculateExpiryTimestamp();
		
		
		ObjectMapper mapper = new ObjectMapper();
		String output = null;
		try {
			// If serialising fails, output stays null and null is stored as the token user data
			// below.
			output = mapper.writeValueAsString(info);
		} catch (Exception e) {
			Ln.e(e);
		} 
		

		GeoopApplication.retainUsername(name);
		Preferences.setString("username", this, name);

		final AccountManager manager = AccountManager.get(this);

		HashMap<String, Object> data = new HashMap<String, Object>();

		// Creates an account named after the user, with an MD5 digest of the password as the
		// account password. It then turns on automatic sync for the core-data authority and
		// attaches the token JSON. addAccountExplicitly returns false without adding when the
		// account already exists, but the sync and token calls still run.
		if (manager != null) {

			data.put("HasAccountManager", true);
			data.put("username", name);

			final String accountType = getString(R.string.geoop_account_type);

			data.put("accountType", accountType);

			final Account acct = new Account(name, accountType);

			String oHash = Utils.getMd5(password);
			manager.addAccountExplicitly(acct, oHash, null);

			final String authority = getString(R.string.app_coredata);
			ContentResolver.setSyncAutomatically(acct, authority, true);
			ContentResolver.setIsSyncable(acct, authority, 1);
			manager.setUserData(acct, "token", output);
		
		}
		
		
		// When no account manager is found, data stays empty and the breadcrumb carries no fields.
		EventLogger.INSTANCE.recordBreadcrumb("DidLogin", data);

	}

	/**
	 * Parses the raw countries JSON array once per activity instance, turning each element into a
	 * CountryInfo. On a parse error, entries read before the failure are kept. Later calls return
	 * that partial list without retrying, because mCountries is no longer null.
	 */
	public ArrayList<CountryInfo> getCountries() {
		if (mCountries == null) {
			mCountries = new ArrayList<CountryInfo>();
			String countriesFile = Utils.readRawTextFile(this, R.raw.countries);
			try {
				JSONArray obj = new JSONArray(countriesFile);
				for (int i = 0; i < obj.length(); i++) {
					mCountries.add(new CountryInfo(obj.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Ln.e(e);
			}
		}
		return mCountries;
	}

	public String getPassword() {
		return password;
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	public String getUsername() {
		return username;
	}

	public void goToWebsiteSignUp() {
		String url = BASE_URL + "console.php?s=signup";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public boolean hasAcceptedTermsAndConditions() {
		return mTermsAndConditionsAccepted;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean shouldContinue = handleIntent(this.getIntent());

		if (shouldContinue) {
			// Only a fresh start shows the pre-load screen; on recreation the FragmentManager
			// restores the current fragment itself.
			if (savedInstanceState == null) {
				setFragment(new Screen(SCREEN_PRE_LOAD, 0), false);
				getCountries();
				// True only for an authenticated session whose has_limit_records flag is set. In
				// that case the first-time sync default is set and the last-modified markers for
				// visits, unassigned jobs and jobs are cleared.
				boolean hasLimitRecords = GeoopSession.getInstance() != null
						&& GeoopSession.getInstance().isAuthenticated()
						&& SharedPrefUtils.getBooleanData(
								GeoopApplication.instance(),
								"has_limit_records");
				if (hasLimitRecords) {
					Preferences
							.setBoolean(
									GeoopApplication
											.instance()
											.getString(
													R.string.key_sync_first_time_default),
									GeoopApplication.instance(),
									true);
					Preferences.setString("visits_last_modified",
							GeoopApplication.instance(), null);
					Preferences.setString(
							"jobs_unassigned_last_modified",
							GeoopApplication.instance(), null);
					Preferences.setString("jobs_last_modified",
							GeoopApplication.instance(), null);
				}
			} else {
				signUpModel = Utils.getFromBundle(savedInstanceState,
						SignUpModel.class);
			}
		}

		// The portrait lock comes from a boolean resource, so it can differ per device
		// configuration.
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Update checks and the New Relic start are skipped when the activity is launched for MFA.
		if (!"com.jalvatra.geoopmobee.intent.MFA".equals(getIntent().getAction())) {
			checkForUpdates();
			setupNewRelic();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the list makes getCountries parse the file again if it is called later.
		mCountries = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The return value is ignored; when no special action matches, the current screen stays as
		// it is.
		handleIntent(intent);

	}

	@Override
	public void onPause() {
		super.onPause();

		GeoopApplication.onActivityPaused();
		GopNotificationManager.removeNotificationDelegate(this);

		"com.jalvatra.geoopmobee.intent.MFA".equals(getIntent().getAction());

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the calls in onPause, so this activity is the notification delegate only
		// while it is in the foreground.
		GeoopApplication.onActivityResumed();
		GopNotificationManager.setNotificationDelegate(this);
		if (!"com.jalvatra.geoopmobee.intent.MFA".equals(getIntent().getAction())) {
			checkForCrashes();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the state and step of the fragment now in the container, together with the sign-up
		// model; onCreate reads back only the model.
		AbstractLandingFragment fragment = (AbstractLandingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		outState.putInt("screen_state", fragment.getState());
		outState.putInt("screen_step", fragment.getStep());
		Utils.saveToBundle(signUpModel, outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.INSTANCE.recordLifecycle("LandActivity", "Started");
	}

	@Override
	public void onStop() {
		super.onStop();
		EventLogger.INSTANCE.recordLifecycle("LandActivity", "Stopped");
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTokenInfo(TokenInfo tokenInfo) {
		this.tokenInfo = tokenInfo;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void termsAndConditionsAccepted(boolean accepted) {
		mTermsAndConditionsAccepted = accepted;
	}

	/**
	 * Both changeScreen overloads end here; clean = true clears the back stack first.
	 */
	public void changeScreen(Screen screen, boolean clean) {
		setFragment(screen, clean);
	}

}
