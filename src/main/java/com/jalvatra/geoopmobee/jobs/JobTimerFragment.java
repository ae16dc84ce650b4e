/*
 * Shows a running timer for one job and lets the user start or stop it. setJob and onResume call
 * loadData, which restarts a NotesLoader for the current user's timer notes on that job;
 * onLoadFinished passes the list to fillData. fillData either schedules an UpdateTimer that ticks
 * once a second from the first note's start time and shows the stop button, or cancels the timer
 * and shows the start button. A ContentObserver on the Note content URI, registered in onResume
 * and removed in onPause, and onObjectChangedId both trigger the same reload. Start writes a new
 * timer note after a delay, and stop hands the loaded note to EditTimerActivity.
 */
package com.jalvatra.geoopmobee.jobs;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.NotesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.EditTimerActivity;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobTimerFragment extends RoboSherlockFragment implements
		LoaderManager.LoaderCallbacks<List<Note>>, View.OnClickListener,
		DefaultFactory.ObjectChangedIdListener {

	/**
	 * Bundle key that carries the job id from loadData to onCreateLoader.
	 */
	private final static String JOB_ID = "jobid";

	@InjectView(R.id.timer_container)
	private FrameLayout timerContainer;

	@InjectView(R.id.timer_counter)
	private TextView counter;

	@InjectView(R.id.start_timer)
	private View startTimer;

	@InjectView(R.id.stop_timer)
	private View stopTimer;

	/**
	 * Set through setJob; while it is null, fillData leaves the view unchanged and loadData starts
	 * no loader.
	 */
	private Job mJob;

	/**
	 * The timer note last shown by fillData, which doStopTimer serializes; it stays null until a
	 * load returns a note.
	 */
	private Note mTimerNote;

	/**
	 * Only one Timer is kept; cleanAndReturnNewTimer cancels it before replacing it, so two tasks
	 * do not tick the same counter.
	 */
	private Timer timer;

	/**
	 * TimerTask that rewrites the counter as the hours and minutes elapsed since a start time, and
	 * blinks the colon on each run.
	 */
	public static class UpdateTimer extends TimerTask {

		private TextView mCounter;
		private Calendar mTimerStart;
		private boolean mColonVisible;
		private final Time mNow;
		private final StringBuilder mBuilder;

		/**
		 * timerStart is in seconds since the epoch, the unit doStartTimer stores, so it is
		 * multiplied by 1000 here.
		 */
		public UpdateTimer(TextView counter, long timerStart) {
			Ln.d("UpdateTimer(" + counter + "," + timerStart + ")");

			mTimerStart = Calendar.getInstance();
			mTimerStart.setTimeInMillis(timerStart * 1000L);
			mCounter = counter;

			mBuilder = new StringBuilder();
			mNow = new Time();
		}

		@Override
		public void run() {
			Ln.d("UpdateTimer --> run");

			mNow.setToNow();
			// Flips on every run, so at the 1000 ms period that fillData uses, the colon shows
			// every other second.
			mColonVisible = !mColonVisible;

			// Example: 5,430,000 ms elapsed gives 90 minutes, which is 30 after the modulo, and 1
			// hour, so the text is "1:30" or "1 30". Hours wrap at 24, so 25 hours shows as 1.
			long duration = mNow.toMillis(true)
					- mTimerStart.getTimeInMillis();
			int minutesInHour = (int) ((duration / 60000) % 60);
			int hoursInDay = (int) ((duration / 3600000) % 24);

			// build the counter string:
			mBuilder.replace(0, mBuilder.length(), "");

			mBuilder.append(hoursInDay)
					.append(mColonVisible ? ":" : " ")
					.append(String.format("%02d", minutesInHour));
			// Copied into a final local so the posted Runnable keeps this tick's text even after
			// the builder is reused on the next run.
			final String counterText = mBuilder.toString();

			// push this out to the counters:
			Utils.postOnUI(new Runnable() {

				@Override
				public void run() {
					Ln.d("UpdateTimer --> run (postOnUI)");

					if (mCounter != null) {
						String counterString = counterText;
						Ln.d("UpdateTimer --> run (postOnUI) --> mCounter != null - counterString("
								+ counterString + ")");

						mCounter.setText(counterString);
					}
				}
			});
		}

	}

	/**
	 * onChange runs on the main looper, so loadData and the loader restart happen on the UI
	 * thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(
			Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			Ln.d("onChange --> selfChange: " + selfChange);
			loadData();
		}
	};

	/**
	 * Cancelling ends all further runs of the old task. The fresh Timer is returned so that
	 * fillData can schedule on it straight away.
	 */
	private Timer cleanAndReturnNewTimer() {
		Ln.d("cleanAndReturnNewTimer --> timer: " + timer);
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
		timer = new Timer();
		return timer;
	}

	private void doStartTimer() {
		Ln.d("doStartTimer");
		// Stays disabled for the 2500 ms wait, so taps during the delay cannot queue more notes.
		startTimer.setEnabled(false);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				startTimer.setEnabled(true);
				// The start time is stored in whole seconds. The buttons are not switched here;
				// they change only when a later load returns this timer note.
				Note n = new Note();
				n.setNoteType(Note.NoteType.TIMER.toString());
				n.setJob(mJob.getId());
				n.setStartTime(Calendar.getInstance().getTimeInMillis() / 1000);
				n.setUser(GeoopSession.getUserId());
				n.setInvoice(true);
				n.setSynchStatus(10);

				new CreateModifyNoteLocalCommand(n, 3)
						.dispatchAction();
			}
		}, 2500);

	}

	/**
	 * Relies on mTimerNote and mJob from an earlier load, because fillData only shows the stop
	 * button once it has a timer note. The customer and billing ids are added only when the job
	 * has those clients.
	 */
	private void doStopTimer() {
		Ln.d("doStopTimer");
		Intent i = new Intent(getActivity(), EditTimerActivity.class);
		Bundle b = new Bundle();
		b.putString("note_data", DefaultFactory.serialize(mTimerNote));

		Client client = mJob.getClient();
		if (client != null) {
			b.putLong("customer_id", client.getId());
		}

		Client billingClient = mJob.getBillingClient();
		if (billingClient != null) {
			b.putLong("billing_client_id", billingClient.getId());
		}

		i.putExtras(b);

		getActivity().startActivity(i);
	}

	/**
	 * Returns early when the view is gone, so the injected views are not touched. Only the first
	 * note in the list drives the counter.
	 */
	private void fillData(List<Note> data) {
		Ln.d("fillData --> data: " + data);

		if (getView() == null) {
			return;
		}

		Ln.d("fillData --> getView() != null");

		if (mJob != null) {
			Ln.d("fillData --> mJob != null");

			if (data != null && !data.isEmpty()) {
				Ln.d("fillData --> data != null && !data.isEmpty()");

				showStartTimer(false);
				Note timerNote = data.get(0);
				Ln.d("fillData --> noteTimer: " + timerNote);
				UpdateTimer updateTimer = new UpdateTimer(counter,
						timerNote.getStartTime());
				cleanAndReturnNewTimer().schedule(updateTimer, 0, 1000);
				mTimerNote = timerNote;
			} else {
				Ln.d("fillData --> else");
				// Cancels any ticking task so that a finished timer stops updating the counter.
				cleanAndReturnNewTimer();
				showStartTimer(true);
			}
		}

	}

	/**
	 * Does nothing until the fragment is added. Any exception goes to the bug tracker instead of
	 * propagating.
	 */
	private void loadData() {
		Ln.d("loadData");

		try {
			if (isAdded()) {
				Ln.d("loadData --> isAdded");

				if (mJob != null) {
					Ln.d("loadData --> mJob != null");

					Bundle b = new Bundle();
					b.putLong(JOB_ID, mJob.getId());
					// A fixed loader id, so each call replaces the previous load with one for the
					// current job.
					getLoaderManager().restartLoader(-1823918303, b, this);
				} else {
					Ln.d("loadData --> mJob == null");
					fillData(null);
				}
			}
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	public static JobTimerFragment newInstance() {
		Ln.d("newInstance");
		return new JobTimerFragment();
	}

	private void showStartTimer(boolean showStartTimer) {
		Ln.d("showStartTimer --> showStartTimer: " + showStartTimer);
		startTimer.setVisibility(showStartTimer ? View.VISIBLE : View.GONE);
		stopTimer.setVisibility(showStartTimer ? View.GONE : View.VISIBLE);
	}

	@Override
	public Class<?> getListeningClass() {
		return Note.class;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_timer:
			doStartTimer();
			break;
		case R.id.stop_timer:
			doStopTimer();
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<List<Note>> onCreateLoader(int loaderId, Bundle bundle) {
		Ln.d("onCreateLoader --> loaderId: " + loaderId);
		long jobId = bundle.getLong(JOB_ID);

		// Limits the query to the logged-in user's timer notes; the job id is passed to
		// NotesLoader separately.
		final String where = "mobiuserid"
				+ "=" + GeoopSession.getUserId()
				+ " AND " + "note_type" + " = 'timer'";

		Ln.d("onCreateLoader --> where: " + where);
		Ln.d("onCreateLoader --> jobId: " + jobId);

		return new NotesLoader(getActivity().getApplicationContext(), jobId,
				where);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Ln.d("onCreateView");
		return inflater.inflate(R.layout.job_timer_fragment, container, false);
	}

	@Override
	public void onLoaderReset(Loader<List<Note>> loader) {
	}

	@Override
	public void onObjectChangedId(Class<?> klazz, long oldId, long newId) {
		// Reloads the timer notes whenever an id changes for the listened class.
		Ln.d("onObjectChangedId --> oldId(%d) - newId(%d)", oldId, newId);
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		Ln.d("onPause");
		// Stops the counter and removes the observer together, so nothing updates while paused;
		// onResume registers it again and reloads.
		cleanAndReturnNewTimer();
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onResume() {
		super.onResume();
		Ln.d("onResume");
		getActivity()
				.getContentResolver()
				.registerContentObserver(
						DefaultContract.Note.CONTENT_URI, true, observer);
		loadData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Ln.d("onViewCreated");

		// Users who cannot edit job details do not see the timer area at all.
		if (GeoopSession.getInstance().getLoggedUser().getPermissions()
				.getCanEditJobDetails()) {
			timerContainer.setVisibility(View.VISIBLE);
		} else {
			timerContainer.setVisibility(View.GONE);
		}

		startTimer.setOnClickListener(this);
		stopTimer.setOnClickListener(this);

	}

	/**
	 * May be called before the fragment is added: loadData then does nothing, and onResume loads
	 * later.
	 */
	public void setJob(Job job) {
		Ln.d("setJob --> job: " + job);
		this.mJob = job;
		loadData();
	}

	@Override
	public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
		Ln.d("onLoadFinished --> data: " + (data == null ? null : data.size()));
		fillData(data);
	}

	@Override
	public long getObjectId() {
		return 0;
	}

}
