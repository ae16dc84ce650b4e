package com.jalvatra.geoopmobee.maps;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;

import roboguice.inject.ContentView;

@ContentView(R.layout.map_activity)
public class GPMapActivity  extends BaseActivity {

	private GpMapFragment mapFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long jobid = getIntent().getLongExtra("jobid", 0);
		long userId = getIntent().getLongExtra("id", 0);
		boolean allUsers = getIntent().getBooleanExtra("SHOW_ALL_USERS",false);
		boolean todaysVisits = getIntent().getBooleanExtra("SHOW_TODAYS_VISITS",false);
		// The first match wins: a job id, then a user id, then all users, then today's visits.
		// Missing extras read as 0 or false, so an intent with none of them gets the layout's map
		// with no mode.
		if(jobid > 0){
			mapFragment=GpMapFragment.createNewInstance("jobid", jobid,getSupportFragmentManager());
		}else if(userId > 0){
			mapFragment=GpMapFragment.createNewInstance("id", userId,getSupportFragmentManager());
		}else if(allUsers){
			mapFragment=GpMapFragment.createNewInstanceToShowAllUsers(getSupportFragmentManager());
		}else if(todaysVisits){
			mapFragment=GpMapFragment.createNewInstanceWithTodaysVisits(getSupportFragmentManager());
		}else{
			mapFragment = (GpMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(mapFragment);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a map that could not be set up earlier gets another try.
		if (mapFragment != null) {
			mapFragment.setMapIfNotYetAvailable();
		}
	}
}
