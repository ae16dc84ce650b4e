/*
 * Hosts the job form fragment either to create a job or to edit an existing one, depending on
 * whether the intent action is ACTION_EDIT. In edit mode the job id is parsed from the intent's
 * data URI, and a JobLoader fetches the job. onLoadFinished then stores it and asks the fragment
 * to fill its fields. In add mode a new job is built, or restored from the "job_data" string
 * written in onSaveInstanceState, and the form is filled at once. Pressing the positive button
 * hands saving to the injected fragment.
 */
package com.jalvatra.geoopmobee.jobs;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.JobLoader;
import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;
import roboguice.util.Ln;

@ContentView(R.layout.add_job_fragment_activity)
public class AddJobActivity extends BaseDialogWhenLargeActivity implements IJobUpdater,
		LoaderManager.LoaderCallbacks<Job>

{
	/**
	 * Loaders
	 */
	public static final int JOB_LOADER = 944187682;

	/**
	 * UI
	 */
	@InjectFragment(R.id.add_job_fragment)
	private AddJobFragment mFragment;

	/**
	 * Data
	 */
	private Job mJob;
	private Long mJobId;
	private Uri mUri;

	private AddJobFragment getAddJobFragment() {
		return (AddJobFragment) getSupportFragmentManager().findFragmentById(
				R.id.add_job_fragment);
	}

	/**
	 * With saved state, the job is rebuilt only from the serialized string. Otherwise created and
	 * modified are set to now, the start is now and the end is 3,600,000 ms (one hour) later, and
	 * the account comes from the logged-in user. An SQLException from the client query is only
	 * logged, and the partly built job is still returned.
	 */
	private Job getNewJob(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String jobStr = savedInstanceState.getString("job_data");
			return DefaultFactory.deserialize(jobStr, Job.class);
		}else{
			Job job = new Job();
			try{
				Date dateNow = new Date();
				job.setCreated(dateNow);
				job.setModified(dateNow);
				
				JobMetadata metadata = new JobMetadata();
				job.setMetadata(metadata);
				
				Account acc = new Account(GeoopSession.getInstance().getLoggedUser().getAccountId());
				job.setAccount(acc);
				
				// Set default priority
				job.setPriority(2);
					
				// Set default start and end date.
				Date dateNowPlus1h = new Date(dateNow.getTime() + (1*60*60*1000));
				job.setStartTime(dateNow);
				job.setEndTime(dateNowPlus1h);
					
				long idCustomer = getIntent().getLongExtra("customer_id", -1);
				
				// The extra defaults to -1, so only a positive id triggers the lookup. The found
				// client's address also becomes the job's address.
				if(idCustomer > 0){						
					Client client = (Client) GeoopApplication.dbFactory.getClientsRepository().queryForId(idCustomer);
					job.setClient(client);
					job.setAddress(client.getAddress());
				}			
			
			}catch(SQLException ex){
				Ln.e(ex);
			}
			
			return  job;
		}
	}

	/** Inits the loader for the job */
	private void initLoader() {
		getSupportLoaderManager().initLoader(JOB_LOADER, null, this);
	}

	@Override
	public Job getJob() {
		return mJob;
	}

	@Override
	public String getPositiveButtonText() {
		return getString(R.string.save);
	}

	public boolean isEditMode() {
		return Intent.ACTION_EDIT.equals(getIntent().getAction());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() == null) {
			finish();
			return;
		}

		if (isEditMode()) {
			setTitle(R.string.edit_job_header);
			mUri = getIntent().getData();

			if (mUri != null) {
				List<String> segments = mUri.getPathSegments();
				if (segments != null) {

					// The second path segment is taken as the id, so a path like /jobs/42 yields
					// 42. A non-numeric segment makes Long.valueOf throw NumberFormatException.
					String id = segments.get(1);
					mJobId = Long.valueOf(id);
				}
			}

			// The loader starts only in edit mode and after mJobId is set, because onCreateLoader
			// reads that field.
			initLoader();

		} else {
			setTitle(R.string.add_job_header);

			// Not using loader, setup is complete
			mJob = getNewJob(savedInstanceState);
			// fill up our form with data from Job
			getAddJobFragment().fillData();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		
		int actionBarTitle;

		if (isEditMode()) {
			actionBarTitle = R.string.edit_job_activity_title;
		} else {
			actionBarTitle = R.string.add_job_activity_title;
		}

		getSupportActionBar().setTitle(actionBarTitle);
	}

	@Override
	public Loader<Job> onCreateLoader(int id, Bundle args) {
		// mJobId stays null when the intent carried no data URI.
		return new JobLoader(this, mJobId);
	}

	@Override
	public void onLoaderReset(Loader<Job> loader) {
		mJob = null;
	}

	/**
	 * Handle job creation and job updating
	 */
	@Override
	public boolean onPositiveButton() {
		mFragment.saveJob();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// In edit mode this string is written but never read back in onCreate, which reloads
		// through the loader instead.
		outState.putString("job_data", DefaultFactory.serialize(mJob));
	}

	@Override
	public void updateJob(Job job) {

	}

	@Override
	public void onLoadFinished(Loader<Job> loader, Job job) {
		mJob = job;

		if (mJob != null) {
			// The broadcast goes out only when the loader found a job, but the form is refilled in
			// either case.
			GeoopBroadcastReceiver.sendBroadcast(this, mUri);
		}

		getAddJobFragment().fillData();
	}

	@Override
	public int getMode() {
		return 1;
	}

	@Override
	public boolean hasPositiveButton() {
		return true;
	}

}
