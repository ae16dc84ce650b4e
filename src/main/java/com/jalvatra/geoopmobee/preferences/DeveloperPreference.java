/*
 * Developer screen for choosing the HTTP server. The server setting is stored as a string index.
 * fillData enables the branch and endpoint entries only when that index equals TEST_INDEX. While
 * the screen is resumed, a change to the server, branch or endpoint key makes GeoopApplication
 * reapply the HTTP server from the shared preferences. Every change then refreshes the enabled
 * state.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

public class DeveloperPreference extends GeoopBasePreference implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Server index under which the branch and endpoint entries become editable.
	 */
	public static final int TEST_INDEX = 4;
	/**
	 * These keys are read from resources at class load, which needs the application instance to
	 * exist already.
	 */
	public static final String KEY_SERVER_SETTINGS = GeoopApplication.instance().getString(R.string.key_server_settings);
	public static final String KEY_SERVER_BRANCH_SETTINGS = GeoopApplication.instance().getString(R.string.key_server_branch_settings);
	public static final String KEY_SERVER_ENDPOINT_TO_APPLY_BRANCH = GeoopApplication.instance().getString(R.string.key_server_endpoint_to_apply_branch);
	
	private SharedPreferences mPrefs;

	private Preference serverBranchSettings;
	private Preference serverEndpointSettings;

	private void fillData(){
		// The stored value must be a decimal integer string, or Integer.valueOf throws
		// NumberFormatException. For example, "4" enables both entries and "0" disables both.
		int val = Integer.valueOf(mPrefs.getString(KEY_SERVER_SETTINGS, getString(R.string.server_settings_default)));
		serverBranchSettings.setEnabled(val == TEST_INDEX);
		serverEndpointSettings.setEnabled(val == TEST_INDEX);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.developer);
					
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Both entries are found in the hierarchy that addPreferencesFromResource loaded just
		// above.
		serverBranchSettings = getPreferenceManager().findPreference(KEY_SERVER_BRANCH_SETTINGS);
		serverEndpointSettings = getPreferenceManager().findPreference(KEY_SERVER_ENDPOINT_TO_APPLY_BRANCH);
		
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
	public void onResume() {
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		fillData();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String event = EventLogger.INSTANCE.interaction("DeveloperSettingsChanged"); 
		// Only these three keys reapply the HTTP server; any other key just refreshes the enabled
		// state.
		if(key.equals(KEY_SERVER_SETTINGS) || key.equals(KEY_SERVER_BRANCH_SETTINGS) || key.equals(KEY_SERVER_ENDPOINT_TO_APPLY_BRANCH)){
			GeoopApplication.setHttpServer(sharedPreferences);
		}
		fillData();
		EventLogger.INSTANCE.endInteraction(event);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
