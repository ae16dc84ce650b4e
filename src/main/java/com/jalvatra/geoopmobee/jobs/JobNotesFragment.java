/*
 * Shows the notes, quotes and invoices of one job inside a parent JobDetailsWorkerFragment, which
 * it calls for refreshing and for the notes retrieval action. setJob stores the job and restarts a
 * notes loader; onResume only initialises it, so an existing load is reused. fillData then shows
 * either the list or an empty state that follows the action's progress. Pull-to-refresh asks the
 * parent to refresh the job, and onBaseActionCompleted ends the refresh with a result icon and
 * message and notifies the job URI. Tapping a note (when the user may edit notes) or viewing an
 * attachment opens NoteEditActivity with the note, job and client serialised into the intent.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.NotesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.adapters.JobNotesAdapter;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobNotesFragment extends RoboSherlockFragment implements
		LoaderManager.LoaderCallbacks<List<Note>>, PullToRefreshView.OnRefreshListener,
		View.OnTouchListener, BaseAction.IBaseActionCompleted,
		JobNotesAdapter.OnViewAttachmentListener {

	/**
	 * Handed to the adapter through setOnDeleteListener; the implementation in onViewCreated asks
	 * the parent to refresh charges and notes.
	 */
	public interface deleteListener {
		public void onDelete();
	}

	/**
	 * initLoader and restartLoader share this id, so both act on the same loader.
	 */
	private static final int NOTES_LOADER_ID = -1823918303;

	private JobNotesAdapter mNotesAdapter;

	@InjectView(R.id.notes_pull_to_refresh)
	private PullToRefreshView mNotesPullToRefresh;

	@InjectView(R.id.list)
	private ListView listview;

	@InjectView(R.id.progress_container)
	private View progressContainer;

	@InjectView(R.id.empty)
	private View empty;

	@InjectView(R.id.no_notes)
	private TextView noNotes;

	private Job mJob;

	/**
	 * Request code used for every NoteEditActivity launch from this fragment.
	 */
	private static final int SUB_ACTIVITY_EDIT_NOTE = 1;

	/**
	 * initLoader reuses a loader that already exists under this id, so coming back to the fragment
	 * does not reload; with no job, the empty view is shown instead, because onCreateLoader needs
	 * mJob. Any exception is logged.
	 */
	private void initLoader() {
		try {
			if (isAdded()) {
				if (mJob != null) {
					getLoaderManager().initLoader(NOTES_LOADER_ID, null, this);
				} else {
					empty.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	/**
	 * The cast holds only when this fragment is hosted as a child of JobDetailsWorkerFragment, and
	 * every call to the parent goes through here.
	 */
	private JobDetailsWorkerFragment jobDetailsWorkerFragment() {
		return (JobDetailsWorkerFragment) getParentFragment();
	}

	public static JobNotesFragment newInstance() {
		return new JobNotesFragment();
	}

	/**
	 * Unlike initLoader, this drops any current load, so a new job or a new sort order is queried
	 * afresh.
	 */
	private void restartLoader() {
		if (isAdded()) {
			if (mJob != null) {
				getLoaderManager().restartLoader(NOTES_LOADER_ID, null, this);
			} else {
				empty.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With rows, the list is shown. With none, the parent's notes action decides the empty state:
	 * no action yet starts a refresh and shows progress, a running action shows progress, an
	 * unsuccessful one shows the problem message, and a finished successful one shows the no-notes
	 * message. The parent's tabs are refreshed in every case.
	 */
	public void fillData(List<Note> data) {

		mNotesAdapter.changeData(data);
		if (data.size() > 0) {
			listview.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		} else {
			listview.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			BaseAction action = jobDetailsWorkerFragment()
					.getRetrieveNotesService();
			if (action == null) {
				jobDetailsWorkerFragment().refreshChargesAndNotes();
				progressContainer.setVisibility(View.VISIBLE);
				noNotes.setVisibility(View.GONE);
			} else if (action.isExecuting()) {
				progressContainer.setVisibility(View.VISIBLE);
				noNotes.setVisibility(View.GONE);

			} else if (!action.isSuccessful()) {
				// When the the services was not able to be executed, show the
				// message
				progressContainer.setVisibility(View.GONE);
				noNotes.setVisibility(View.VISIBLE);
				noNotes.setText(R.string.job_details_no_notes_problem);

			} else {
				// A successful action that has not finished yet leaves the views unchanged.
				if (action.isFinished()) {
					progressContainer.setVisibility(View.GONE);
					noNotes.setVisibility(View.VISIBLE);
					noNotes.setText(R.string.job_details_no_notes);
				}
			}
		}
		jobDetailsWorkerFragment().refreshTabs();
	}

	/**
	 * Counts what the list's adapter holds, which is the data from the last fillData.
	 */
	public int getTotal() {
		return listview.getAdapter().getCount();
	}

	/**
	 * Treats the result as paged: code 0 on the first page shows a done icon and "Notes
	 * Refreshed"; any other code shows an alert icon with the page's message, for 3000 ms. Any
	 * exception, including a failed cast, is only logged.
	 */
	@Override
	public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
		try {
			if (isAdded()) {
				PagedActionResult pagedResult;
				pagedResult = (PagedActionResult) result;
				ActionPageResult pageResult = pagedResult.getFirstPageResult();

				int icon;
				String message;

				if (pageResult.getCode() == 0) {
					icon = R.drawable.ic_action_done;
					message = "Notes Refreshed";
				} else {
					icon = android.R.drawable.ic_dialog_alert;
					message = pageResult.getMessage();
				}

				mNotesPullToRefresh.refreshCompleted(GeoopApplication
						.instance().getResources().getDrawable(icon), message,
						3000L);
				// Clears earlier no-notes text so an old message does not stay after a refresh.
				noNotes.setText("");
				if (mJob != null) {
					// Notifying the job's URI lets content observers registered for that job react
					// to the refresh.
					getActivity().getContentResolver().notifyChange(
							DefaultContract.Job.buildUriForId(mJob.getId()), null);
				}
			}
		} catch (Exception e) {
			Ln.e(e);
		}

	}

	@Override
	public Loader<List<Note>> onCreateLoader(int id, Bundle args) {
		// mJob must be non-null here; both loader starters check it first. [delete] is bracketed
		// because DELETE is an SQL keyword, and 'note%' matches every note type that starts with
		// "note".
		final long jobId = mJob.getId();
		return new NotesLoader(getActivity().getApplicationContext(), jobId,
				// Non-deleted notes, quotes and invoices
				"([delete] = 0) AND (note_type LIKE 'note%' OR note_type = 'quote' OR note_type = 'invoice')");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.job_notes_fragment, container, false);
	}

	@Override
	public void onLoaderReset(Loader<List<Note>> loader) {
		// do nothing

	}

	@Override
	public void onRefresh() {
		jobDetailsWorkerFragment().refreshJob();
	}

	@Override
	public void onResume() {
		super.onResume();
		initLoader();
		// A one-shot preference flag: it is cleared before the refresh, so the refresh happens
		// once per setting.
		if (Preferences.getRefreshAfterBarcode(getActivity())) {
			Preferences.setRefreshAfterBarcode(getActivity(), false);
			onRefresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("job_data", DefaultFactory.serialize(mJob));

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the list are passed to the helper together with the pull-to-refresh view, so
		// a drag on the list can start a refresh.
		return PullToRefreshUtils.onTouch(v, event, mNotesPullToRefresh);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNotesPullToRefresh.setOnRefreshListener(this);
		ArrayList<Note> mNotesData = new ArrayList<Note>();
		mNotesAdapter = new JobNotesAdapter(getActivity(), mNotesData);
		mNotesAdapter.setOnViewAttachmentListener(this);
		mNotesAdapter.setOnDeleteListener(new deleteListener() {

			@Override
			public void onDelete() {
				jobDetailsWorkerFragment().refreshChargesAndNotes();
			}
		});
		listview.setAdapter(mNotesAdapter);
		listview.setVisibility(View.GONE);
		listview.setOnTouchListener(this);
		// Show the progress while loading
		progressContainer.setVisibility(View.VISIBLE);
		noNotes.setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);

		/* onclick listener to item in the list */
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Only is the user has permission to edit notes
				if (GeoopSession.getInstance().getLoggedUser().getPermissions()
						.getCanEditNotes()) {
					// Positions map straight to adapter items because this list has no header
					// rows.
					Note note = mNotesAdapter.getItem(position);
					if (note != null) {
						Intent i = new Intent(getActivity(),
								NoteEditActivity.class);

						i.putExtra("note_id",
								note.getId());
						i.putExtra("note_data",
								DefaultFactory.serialize(note));
						i.putExtra("job_data",
								DefaultFactory.serialize(mJob));
						i.putExtra("client_data", DefaultFactory
								.serialize(mJob.getClient()));
						i.putExtra("mode", 0);
						// On tablets the launch goes through the host activity with a scale-up
						// animation from the tapped row, so the result goes to the activity; on
						// phones the fragment starts it and receives the result itself.
						if (UIUtil.isTablet(getActivity())) {
							Bundle bundle = ActivityOptions
							.makeScaleUpAnimation(itemView, 0, 0,
									itemView.getWidth(), itemView.getHeight())
									.toBundle();
							getActivity().startActivityForResult(i,
									SUB_ACTIVITY_EDIT_NOTE, bundle);
						} else {
							startActivityForResult(i, SUB_ACTIVITY_EDIT_NOTE);
						}
					}

				} else {
					GopNotificationManager
							.displayNotification(InfoNotificationUtils
									.informativeNotification("Failure: Please contact admin to access the relevant section"));
				}

			}
		});

	}

	/**
	 * May be called before the fragment is added; the job is kept, and loading waits for an
	 * initLoader or restartLoader call made while added.
	 */
	public void setJob(Job job) {
		mJob = job;
		restartLoader();
	}

	/**
	 * Switches the stored notes sort order between DESC and ASC, treating an unset value as DESC;
	 * any stored value other than DESC becomes DESC. The loader is then restarted.
	 */
	public void toggeleNotesSort() {
		String key = getActivity().getString(R.string.key_notes_sort_order);
		String sort_order = Preferences.getString(key, getActivity(), "DESC");
		String new_order = "DESC";
		if (sort_order.equalsIgnoreCase("DESC")) {
			new_order = "ASC";
		}
		Preferences.setString(key, getActivity(), new_order);
		restartLoader();
	}

	@Override
	public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
		fillData(data);
	}

	/**
	 * Launches through the host activity, so the result goes there; the intent carries the same
	 * extras as a row tap plus view_attachment set to true.
	 */
	@Override
	public void viewAttachment(int position) {
		Note note = mNotesAdapter.getItem(position);

		Intent i = new Intent(getActivity(), NoteEditActivity.class);
		i.putExtra("note_id", note.getId());
		i.putExtra("note_data", DefaultFactory.serialize(note));
		i.putExtra("job_data", DefaultFactory.serialize(mJob));
		i.putExtra("client_data",
				DefaultFactory.serialize(mJob.getClient()));
		i.putExtra("mode", 0);
		i.putExtra("view_attachment", true);

		getActivity().startActivityForResult(i, SUB_ACTIVITY_EDIT_NOTE);

	}
}
