/*
 * Shows a single-page GeoPay screen that collects a payment for a job or resends an existing
 * payment note. onCreate rebuilds the job, the note and the edit flag from the launching intent,
 * then from saved state if present, and starts a JobLoader before inflating the pager. Each time
 * the loader delivers a job, it is stored and a change is dispatched to every ContentObserver
 * registered through registerContentObserver. The hosted fragment reads the job, note, mode and
 * rates back through the public getters.
 */
package com.jalvatra.geoopmobee.notes.geopay;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.JobLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.retrofit2.geopay.GeoPayRates;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class NoteGeoPayActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Job>{

	@InjectView(R.id.pager)
	private ViewPager pager;

	private Job mJob;
	private Note mNote;
	/**
	 * True when resending an existing note and false when collecting a new payment; the fragment
	 * switches its whole layout on this flag.
	 */
	private boolean mEditMode;
	private GeoPayRates rates;
	/**
	 * These keys are used both for the intent extras and for the saved-state bundle, so the two
	 * sources stay interchangeable.
	 */
	private String ratesKey = "rates_data";
	private String jobKey = "job_data";
	private String noteKey = "note_data";

	public ContentObserver observer = new ContentObserver(new Handler(
			Looper.getMainLooper())) {
		public void onChange(boolean selfChange) {
			Loader<Job> jobLoader = getSupportLoaderManager().getLoader(R.layout.note_geopay_fragment_activity);
			jobLoader.onContentChanged();
			return;
		}
	};
	/**
	 * Created lazily on the first registration and holds no duplicates; it stays null until
	 * something registers.
	 */
	private ArrayList<ContentObserver> mObservers;

	
	private void loadData(){
		// The LoaderManager reuses an existing loader with this id across configuration changes,
		// so a rotation does not start a second job fetch.
		getSupportLoaderManager().initLoader(-2123025100, null, this);
	}
	
	private void loadUi() {
		setContentView(R.layout.note_geopay_fragment_activity);
		// The adapter has exactly one page, a fresh NoteGeoPayFragment, so the pager holds a
		// single screen.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int index) {
				return NoteGeoPayFragment.newInstance();
			}

			@Override
			public int getCount() {
				return 1;
			}
		});

		setupActionBar();
	}

	private void notifyObservers(){
		if (mObservers != null){
			for (ContentObserver contentObserver : mObservers) {
				// A ContentObserver built with a Handler posts onChange to that handler, so
				// observers built on the main looper run there rather than inside this loop.
				contentObserver.dispatchChange(false);
			}
		}
	}
	

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		getSupportActionBar().setIcon(R.drawable.ic_g_logo);
		actionBar.setTitle(R.string.geopay);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public boolean getEditMode() {
		return mEditMode;
	}

	public Job getJob() {
		return mJob;
	}

	public Note getNote(){
		return mNote;
	}
	
	public GeoPayRates getRates() {
		// A value restored in onCreate wins; otherwise the shared GeoPayRates instance is fetched
		// once and cached here.
		if(rates == null){
			rates = GeoPayRates.getInstance();
		}
		return rates;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			int mode = intent.getIntExtra("mode", 0);

			// An intent without a "mode" extra also yields 0, so the default is edit (resend)
			// mode; any other value, such as 1, selects collect mode.
			mEditMode = (mode == 0);

			mJob = (Job) DefaultFactory.deserialize(
					intent.getStringExtra(jobKey), Job.class);
			String noteData = intent.getStringExtra(noteKey);
			if (noteData != null){
				mNote = DefaultFactory.deserialize(noteData, Note.class);
			}
		}
		// Saved state replaces the intent's mode and job, and may also supply rates; the note is
		// not saved and is read from the intent again on recreation.
		if(savedInstanceState != null){
			mEditMode = savedInstanceState.getBoolean("mode");
			mJob = (Job) DefaultFactory.deserialize(savedInstanceState.getString(jobKey), Job.class);
			rates = (GeoPayRates) DefaultFactory.deserialize(savedInstanceState.getString(ratesKey), GeoPayRates.class);
		}
		// The loader is started before the UI is inflated, and it needs mJob to be set by this
		// point.
		loadData();
		loadUi();
	}

	@Override
	public Loader<Job> onCreateLoader(int id, Bundle args) {
		// Dereferences mJob, so a job must have come from the intent or from saved state, or this
		// throws.
		return 	new JobLoader(this, mJob.getId());
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.note_payment_fragment_activity, menu);
		MenuItem menuSave = menu.findItem(R.id.save);
		// The shared menu's save and delete actions are hidden because this screen offers neither.
		menuSave.setVisible(false);
		MenuItem menuDelete = menu.findItem(R.id.delete);
		menuDelete.setVisible(false);
		return super.onCreateOptionsMenu(menu);

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back key.
		case (android.R.id.home):
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		save.putBoolean("mode", mEditMode);
		// Stored as a serialized string so that onCreate can deserialize it the same way it reads
		// the intent extra.
		save.putString(jobKey, DefaultFactory.serialize(mJob));
		if (rates != null){
			save.putString(ratesKey, DefaultFactory.serialize(rates));
		}
	}

	public void registerContentObserver(ContentObserver contentObserver) {
		if (mObservers == null){
			mObservers = new ArrayList<ContentObserver>();
		}
		// A second registration of the same observer is ignored, so it is notified once per
		// change.
		if(!mObservers.contains(contentObserver)){
			mObservers.add(contentObserver);
		}
	}

	public void unregisterContentObserver(ContentObserver contentObserver) {
		if (mObservers != null ){
			mObservers.remove(contentObserver);
		}
	}

	@Override
	public void onLoadFinished(Loader<Job> loader, Job job) {
		// The fresh job replaces the one from the intent, and registered observers are told to
		// re-read it through getJob.
		mJob = job;
		notifyObservers();
	}

	@Override
	public void onLoaderReset(Loader<Job> loader) {
		
	}




}
