/*
 * Manages the cache and sync settings. Using the stored sync flag, fillData enables the sync
 * interval list only when sync is on, and shows the global sync entry only when sync is on while
 * the device's master auto-sync is off. While the screen is resumed, changes arrive through
 * onSharedPreferenceChanged. A cache change resets stored timestamps, clears temporary data and
 * requests an immediate background sync. A sync or interval change reapplies sync scheduling
 * through GeoopApplication. Every change then refreshes the screen.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultDatabaseHelper;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import roboguice.util.Ln;

public class CacheAndSyncPreference extends GeoopBasePreference implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Both keys are read from resources when the class loads, so the application instance must
	 * exist before this class is first used.
	 */
	public static final String CACHE = GeoopApplication.instance().getString(
			R.string.key_cache);
	public static final String SYNC = GeoopApplication.instance().getString(
			R.string.key_sync);

	private SharedPreferences mPrefs;

	private ListPreference syncInterval;

	/**
	 * Held in a field so the entry can be added back to the screen after fillData has removed it.
	 */
	private Preference globalSync;

	private void fillData() {
		Context context = GeoopApplication.instance();
		Resources r = context.getResources();

		boolean sync = mPrefs.getBoolean(SYNC, r.getBoolean(R.bool.sync_default));
		Ln.d("fillData --> sync: " + sync);
		this.syncInterval.setEnabled(sync);
		// Global Sync settings
		if (sync && !ContentResolver.getMasterSyncAutomatically()) {
			PreferenceScreen screen = getPreferenceScreen();
			Preference pref = screen.findPreference("global_sync");
			// Checking first keeps the entry from being added twice, since fillData runs on every
			// resume, click and change.
			if (pref == null) {
				screen.addPreference(globalSync);
			}
		} else {
			getPreferenceScreen().removePreference(globalSync);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cache_and_sync_preference);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		syncInterval = (ListPreference) findPreference("sync_interval");
		globalSync = findPreference("global_sync");

		globalSync.setOnPreferenceClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onPause() {
		super.onPause();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		String event = EventLogger.INSTANCE
				.interaction("CacheAndSyncSettingsClicked");
		if (preference.equals(globalSync)) {
			// With master auto-sync now on, the add condition in fillData is false, so the call
			// that follows removes this entry from the screen.
			ContentResolver.setMasterSyncAutomatically(true);
			fillData();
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
		if (CACHE.equals(key)) {
			DefaultDatabaseHelper dao = new DefaultDatabaseHelper(
					GeoopApplication.instance());
			dao.resetTimestamps();
			GeoopApplication.cleanUpTemporaryData();
			GeoopApplication.instance().requestImmediateBackgroundSync(true);
		} else if (SYNC.equals(key) || "sync_interval".equals(key)) {
			GeoopApplication.setSync();
		}

		fillData();
	}
}
