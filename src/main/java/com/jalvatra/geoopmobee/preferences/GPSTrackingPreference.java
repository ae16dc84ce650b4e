/*
 * Configures GPS tracking. The public static getters read the tracking enabled, update interval,
 * accuracy and keep-CPU-awake values through Preferences, passing a resource default, and need
 * only a Context. While the screen is resumed, any shared preference change requests the fine and
 * coarse location permissions. A granted permission tells BackgroundTrackingService to start,
 * update or stop. fillData redraws the titles and enables the frequency, accuracy and CPU options
 * only when tracking is on.
 */
package com.jalvatra.geoopmobee.preferences;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import roboguice.util.Ln;

public class GPSTrackingPreference extends GeoopBasePreference implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
		PermissionsListner.IPermissionsListner {

	private SharedPreferences mPrefs;

	private SeekBarPreference foregroundSeekFrequency;
	private ListPreference listPreferenceLowOrHighAccuracy;
	private CheckBoxPreference checkBoxPreferenceKeepCPUAwake;

	/**
	 * Read in onCreate and used there to find the three dependent preferences.
	 */
	private String KEY_FREQUENCY;
	private String KEY_BACKGROUND_TRACKING_ACCURACY;
	private String KEY_KEEP_CPU_AWAKE;

	/**
	 * These constants are read from resources when the class loads, so the application instance
	 * must already exist by then.
	 */
	private static final int DEFAULT_LOCATION_UPDATE_INTERVAL_IN_MINUTES = GeoopApplication
			.instance().getResources()
			.getInteger(R.integer.default_location_update_interval_in_minutes);
	private static final String DEFAULT_ACCURACY_VALUE = GeoopApplication
			.instance().getResources()
			.getString(R.string.default_accuracy_value);
	private static final boolean DEFAULT_TRACKING_ENABLED = GeoopApplication
			.instance().getResources()
			.getBoolean(R.bool.default_tracking_enabled);
	private static final boolean DEFAULT_KEEP_CPU_AWAKE = GeoopApplication
			.instance().getResources()
			.getBoolean(R.bool.default_keep_cpu_awake);

	private static final String HIGH_ACCURACY_TEXT = GeoopApplication
			.instance().getResources()
			.getString(R.string.accuracy_high_text);
	private static final String LOW_ACCURACY_TEXT = GeoopApplication.instance()
			.getResources().getString(R.string.accuracy_low_text);
	/**
	 * Stored values of the two accuracy options; getAccuracyText matches the stored value against
	 * them.
	 */
	public static final String HIGH_ACCURACY_VALUE = GeoopApplication.instance()
			.getResources().getString(R.string.accuracy_high_value);
	public static final String LOW_ACCURACY_VALUE = GeoopApplication.instance()
			.getResources().getString(R.string.accuracy_low_value);

	/**
	 * enable or disable other tracking options
	 * 
	 * @param enabled
	 */
	private void enableOtherTrackingOptions(boolean enabled) {
		// The three options change together, so none of them stays enabled while tracking is off.
		foregroundSeekFrequency.setEnabled(enabled);
		listPreferenceLowOrHighAccuracy.setEnabled(enabled);
		checkBoxPreferenceKeepCPUAwake.setEnabled(enabled);
	}

	/**
	 * Update the summary/title text for the various tracking type.
	 */
	private void fillData() {

		// whether tracking is enabled or disabled
		final boolean isTrackingEnabled = GPSTrackingPreference.isEnabled(this);
		// enable or disable other tracking selection as appropriate
		enableOtherTrackingOptions(isTrackingEnabled);

		// foreground tracking text
		String foreGroundText = "Every "
				+ GPSTrackingPreference.getLocationUpdateIntervalInMinutes(this)
				+ " minute(s).";
		// The title combines the service's tracking title with the interval. For example, a stored
		// 4 shows "Every 5 minute(s)." because of the +1 in getLocationUpdateIntervalInMinutes.
		foregroundSeekFrequency
				.setTitle(BackgroundTrackingService.LOCATION_TRACKING_TITLE
						+ ": " + foreGroundText);

		// accuracy text
		String accuracyText = "Preferred Method: "
				+ getAccuracyText(this);
		listPreferenceLowOrHighAccuracy.setSummary(accuracyText);

	}

	/**
	 * Returns the description of the selected accuracy, or an empty string.
	 */
	private static String getAccuracyText(Context context) {
		String text = "";
		final String accuracyValue = getAccuracyValue(context);
		// A stored value that matches neither constant leaves text empty, so the summary reads
		// just "Preferred Method: ".
		if (accuracyValue.equals(HIGH_ACCURACY_VALUE)) {
			text = HIGH_ACCURACY_TEXT;
		} else if (accuracyValue.equals(LOW_ACCURACY_VALUE)) {
			text = LOW_ACCURACY_TEXT;
		}
		return text;
	}

	public static String getAccuracyValue(Context context) {
		// DEFAULT_ACCURACY_VALUE is passed as the fallback to Preferences.getString under the
		// accuracy key.
		String val = DEFAULT_ACCURACY_VALUE;
		val = Preferences.getString(
				context.getString(R.string.key_background_tracking_accuracy),
				context, val);
		return val;
	}

	/**
	 * Obtain the location updates interval in minutes.
	 */
	public static int getLocationUpdateIntervalInMinutes(Context context) {

		int val = DEFAULT_LOCATION_UPDATE_INTERVAL_IN_MINUTES;
		val = Preferences.getInt(
				context.getString(R.string.key_foreground_frequency_int),
				context, val);
		// The stored value is offset by one, so a stored 0 yields 1 and a stored 14 yields 15. The
		// resource default goes through the same +1.
		return val + 1;
	}

	/**
	 * Determines whether tracking is enabled or not
	 */
	public static boolean isEnabled(Context context) {

		boolean val = DEFAULT_TRACKING_ENABLED;
		val = Preferences.getBoolean(
				context.getString(R.string.key_enable_disable_tracking),
				context, val);
		return val;
	}

	/**
	 * Keep the CPU Awake when tracking?
	 */
	public static boolean isKeepCPUAwake(Context context) {

		boolean val = DEFAULT_KEEP_CPU_AWAKE;
		val = Preferences.getBoolean(
				context.getString(R.string.key_keep_cpu_awake), context, val);
		return val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gps_tracking_preferences);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Resources res = getResources();
		KEY_FREQUENCY = res.getString(R.string.key_foreground_frequency_int);
		KEY_BACKGROUND_TRACKING_ACCURACY = res
				.getString(R.string.key_background_tracking_accuracy);
		KEY_KEEP_CPU_AWAKE = res	.getString(R.string.key_keep_cpu_awake);

		// The casts require the XML to declare these keys as SeekBarPreference, ListPreference and
		// CheckBoxPreference; any other type throws ClassCastException.
		foregroundSeekFrequency = (SeekBarPreference) findPreference(KEY_FREQUENCY);
		listPreferenceLowOrHighAccuracy = (ListPreference) findPreference(KEY_BACKGROUND_TRACKING_ACCURACY);
		checkBoxPreferenceKeepCPUAwake = (CheckBoxPreference) findPreference(KEY_KEEP_CPU_AWAKE);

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
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		String event = EventLogger.INSTANCE
				.interaction("GPSTrackingSettingsChanged");
		
		Ln.d("onSharedPreferenceChanged --> key: " + key);
		// Lets ask permission and then start service or update service
		PermissionsUtilities.askForPermissions(this, this,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);

		// Runs right after the request is issued, without waiting for the permission result.
		fillData();

		EventLogger.INSTANCE.endInteraction(event);
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public void showPermissionGranted(String permission) {
		// Granting a permission is what makes the tracking service start, update or stop to match
		// the current settings.
		BackgroundTrackingService.startUpdateStopService();
	}

	/**
	 * A denial leaves the tracking service as it is.
	 */
	@Override
	public void showPermissionDenied(String permission,
			boolean check_never_ask_again) {
	}

	@Override
	public void showPermissionRationale(PermissionToken request) {
		// Passes Dexter's pending request token on to the shared rationale alert.
		PermissionsUtilities.showRationalPermissionAlert(this, request);
	}

}
