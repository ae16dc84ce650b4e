/*
 * Shows the about screen. onCreate loads the about preference XML, puts the current year into the
 * legal notice summary and makes this class the click listener for the version entry. Each
 * onResume registers for shared preference changes and refreshes the version summary, and onPause
 * unregisters, so the listener is attached only while the screen is visible.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.Calendar;

public class AboutPreference extends GeoopBasePreference implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public Preference legalContent;
	public Preference version;
	public SharedPreferences mPrefs;
	private String versionKey;

	/**
	 * Runs on every resume, so the version summary is set again each time the screen returns to
	 * the foreground.
	 */
	public void fillData() {
		version.setSummary(Utils.getVersionName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.about_preferences);

		Resources res = getResources();

		legalContent = findPreference(res.getString(R.string.key_legal_content));
		// The year is read from the device clock when the screen is created and placed into the
		// format string held in the legal_content resource.
		String year = String.valueOf(Calendar.getInstance().get(
				Calendar.YEAR));
		legalContent.setSummary(String.format(
				getString(R.string.legal_content), year));

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Kept in a field because onPreferenceClick compares each clicked key against it.
		versionKey = res.getString(R.string.key_version);
		version = findPreference(versionKey);

		version.setOnPreferenceClickListener(this);
		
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
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every click opens an interaction event and ends it on both paths. Returning true for the
		// version entry tells the framework the click was handled; any other preference returns
		// false.
		String event = EventLogger.INSTANCE.interaction("AboutSettingsClicked");
		if (versionKey.equals(preference.getKey())) {
			EventLogger.INSTANCE.endInteraction(event);
			return true;
		}
		EventLogger.INSTANCE.endInteraction(event);
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		fillData();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
}
