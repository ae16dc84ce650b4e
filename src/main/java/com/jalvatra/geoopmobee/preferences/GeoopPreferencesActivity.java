/*
 * Main settings screen. onCreate sets the debug checkbox from GeoopApplication.DEBUG and makes
 * this class the click listener for the what's-new and privacy entries when they are present.
 * Resume and pause both notify GeoopApplication and switch the shared preference listener on or
 * off. Through that listener, a change to the keep-connection-alive key is copied straight into
 * WebApi.KEEP_ALIVE. Clicks open the app's store listing or the privacy policy page in a browser.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

public class GeoopPreferencesActivity extends GeoopBasePreference implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static Uri CONTENT_URI = Uri
			.parse("content://com.jalvatra.geoopmobee.coredata/settings");

	private SharedPreferences mPrefs;

	private String keep_connection_alive_key;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.geoop_prefrences);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Resources res = getResources();

		keep_connection_alive_key = res.getString(R.string.key_keep_connection_alive);
		
		// The checkbox follows the runtime DEBUG flag each time the screen is created, not only
		// the stored preference.
		CheckBoxPreference debug = (CheckBoxPreference) findPreference(res
				.getString(R.string.key_debug));
		if (debug != null) {
			debug.setChecked(GeoopApplication.DEBUG);
		}

		Preference whatIsNew = findPreference("what_is_new");
		Preference privacy = findPreference("privacyPolicy");

		if (whatIsNew != null)
			whatIsNew.setOnPreferenceClickListener(this);

		if (privacy != null)
			privacy.setOnPreferenceClickListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();		
			return true;		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		GeoopApplication.onActivityPaused();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		String event = EventLogger.INSTANCE.interaction("GeoOPSettingsClicked");
		// Each click opens an interaction event. The what_is_new branch ends it and returns true;
		// every other key ends it after the switch and returns false.
		switch (preference.getKey()) {
		case "what_is_new":
			try {
				String appPackage = getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackage));
				// NO_HISTORY keeps the opened store activity off the back stack, and
				// CLEAR_WHEN_TASK_RESET clears it when the task is reset.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			} catch (Exception e) {
				Utils.say("You need to have GooglePlay Installed on the device");
			}

			EventLogger.INSTANCE.endInteraction(event);

			return true;
		case "privacyPolicy":
			Intent webIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://company.example/privacy-policy/"));
			startActivity(webIntent);
			break;
		default:
			break;
		}

		EventLogger.INSTANCE.endInteraction(event);

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		GeoopApplication.onActivityResumed();
		mPrefs.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		String event = EventLogger.INSTANCE.interaction("GeoOPSettingsChanged");

		if(keep_connection_alive_key.equals(key)){
			// Falls back to true when the key has no stored value; only this key updates
			// WebApi.KEEP_ALIVE.
			WebApi.KEEP_ALIVE = sharedPreferences.getBoolean(keep_connection_alive_key, true);
		}
		
		EventLogger.INSTANCE.endInteraction(event);
	}
}
