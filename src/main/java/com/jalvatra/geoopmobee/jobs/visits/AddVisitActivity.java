/*
 * Hosts one visit fragment and picks the action bar title from the launching intent's action: VIEW
 * gives the view title, EDIT gives the edit title, and anything else gives the add title. The home
 * button pops the fragment back stack before it finishes the activity.
 */
package com.jalvatra.geoopmobee.jobs.visits;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.add_visit_activity)
public class AddVisitActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// After a configuration change the fragment manager restores the fragment itself, so
			// adding only when the container is empty avoids a duplicate.
			if ( getSupportFragmentManager().findFragmentById(R.id.visit_details_container) == null ) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.visit_details_container, new AddVisitFragment(), "add_visit_fragment")
						.commit();
			}
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	
			int titleRes;
			if (isViewMode()) {
				titleRes = R.string.view_visit_activity_title;
			} else if (isEditMode()) {
				titleRes = R.string.edit_visit_activity_title;
			} else {
				titleRes = R.string.add_visit_activity_title;
			}
	
			getSupportActionBar().setTitle(titleRes);
	}

	private boolean isViewMode() {
		String action = this.getIntent().getAction();
		String viewAction = "android.intent.action.VIEW";
		// Calling equals on the constant means an intent with no action yields false instead of
		// throwing.
		return viewAction.equals(action);
	}
	
	public boolean isEditMode() {
		String action = this.getIntent().getAction();
		String editAction = "android.intent.action.EDIT";
		return editAction.equals(action);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Ln.d("AddVisitActivity --> onOptionsItemSelected");
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// With entries on the back stack, home undoes the last fragment transaction, and the
			// activity closes only when none remain.
			int count = getSupportFragmentManager().getBackStackEntryCount();
			if(count>0) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
