/*
 * Lets the user delete the account's demo data. onCreate makes this class the click listener for
 * the delete_demo_data entry when the XML contains it. A click goes through deleteDemoData(true),
 * which asks for confirmation first. Only a positive answer re-enters deleteDemoData(false) to
 * dispatch the removal command. The shared preference listener is registered on resume and removed
 * on pause.
 */
package com.jalvatra.geoopmobee.preferences;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.service.authentication.RemoveDemoDataFromAccountCommandAction;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

public class DemoDataPreference extends GeoopBasePreference implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private SharedPreferences mPrefs;

	private Preference deleteDemoData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.demo_preferences);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		String key = "delete_demo_data";

		deleteDemoData = findPreference(key);

		if (deleteDemoData != null)
			deleteDemoData.setOnPreferenceClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * With confirm true, the method shows a yes/no dialog. With confirm false, it dispatches
	 * RemoveDemoDataFromAccountCommandAction at once, so the dialog callback reuses this same
	 * method for the real work.
	 */
	private void deleteDemoData(final boolean confirm) {
		if (confirm) {
			Utils.alertYesNo(
					this,
					"You're about to delete demo data for this account. Do you want to continue?",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button goes ahead; any other button leaves the
							// demo data as it is.
							if (which == DialogInterface.BUTTON_POSITIVE)
								deleteDemoData(false);
						}
					});
		} else {
			new RemoveDemoDataFromAccountCommandAction().dispatchAction();
		}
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
		String event = EventLogger.INSTANCE
				.interaction("DemoDataSettingsClicked");
		// Comparison is against the stored reference; if the entry was not found in onCreate, no
		// click reaches this listener.
		if (preference.equals(deleteDemoData)) {
			deleteDemoData(true);
		}
		EventLogger.INSTANCE.endInteraction(event);
		// Returns false even after handling the delete entry, once the interaction event has been
		// ended.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
