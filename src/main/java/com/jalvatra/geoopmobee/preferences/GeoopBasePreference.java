package com.jalvatra.geoopmobee.preferences;

import android.preference.PreferenceActivity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItemWrapper;

/**
 * Base of the settings screens: a preference activity whose action bar and menu items come in the
 * ActionBarSherlock types the other screens use.
 */
public abstract class GeoopBasePreference extends PreferenceActivity {

	private ActionBar actionBar;

	public ActionBar getSupportActionBar() {
		if (actionBar == null && getActionBar() != null) {
			actionBar = new ActionBar(getActionBar());
		}
		return actionBar;
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItemWrapper.wrap(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
