/*
 * Shows a dialog that lists jobs, with a search header above the list that narrows the jobs by
 * text. Three things restart one loader: the activity being created, a change to the search text,
 * and a content change under the job URI while the dialog is resumed. onCreateLoader builds its
 * query from the shared JobsFilter and the search field, and onLoadFinished fills the adapter and
 * switches between the list, empty and no-result views. Tapping a row stores that job and
 * dismisses the dialog, so a listener given to setOnDismissListener can read getSelectedJob;
 * cancelling sets it back to null.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.JobsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.job.adapter.JobsAdapter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobListDialog extends RoboDialogFragment implements
		LoaderManager.LoaderCallbacks<List<Job>>, AdapterView.OnItemClickListener {

	/**
	 * One fixed id, so every restartLoader call replaces the same loader instead of adding a
	 * second one.
	 */
	private static final int JOBS_LOADER_ID = -2123025100;

	@InjectView(R.id.list)
	private ListView jobs;
	@InjectView(R.id.empty)
	private View empty;
	@InjectView(R.id.progress_container)
	private View loadingProgress;

	/**
	 * Set only by onItemClick; it stays null until a row is tapped and is reset to null on cancel.
	 */
	private Job selectedJob;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Bound to the main looper, so onChange, and with it restartLoader, runs on the UI thread; it
	 * is registered in onResume and unregistered in onPause, so job changes are followed only
	 * while the dialog is resumed.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(
			Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			restartLoader();
		}
	};

	// ------- search
	private View mHiddenFocus;
	private TextView mEmptySearch;
	private EditText mSearchField;
	private ProgressBar mSearchProgress;
	/**
	 * Copies the search text after each edit; onLoadFinished uses it to tell an empty search
	 * result apart from having no jobs at all.
	 */
	private String mSearchFilter = "";
	private View mNoResult;
	private JobsAdapter mAdapter;

	// ------- End search

	private void addSearchHeader() {
		final View header = View.inflate(getActivity(), R.layout.search_header,
				null);
		mSearchField = (EditText) header.findViewById(R.id.searchText);
		mEmptySearch = (TextView) header.findViewById(R.id.empty_search);
		mSearchProgress = (ProgressBar) header
				.findViewById(R.id.searchProgress);
		mHiddenFocus = header.findViewById(R.id.hidden_button);
		mNoResult = header.findViewById(R.id.searchNoResult);
		mNoResult.setVisibility(View.GONE);

		mSearchField.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing to do
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing to do
			}

			// Each edit restarts the loader; the spinner is shown only for non-empty text, and
			// onLoadFinished hides it again.
			public void afterTextChanged(Editable s) {
				mSearchFilter = s.toString();
				mNoResult.setVisibility(View.GONE);
				if (mSearchFilter.length() > 0) {
					mSearchProgress.setVisibility(View.VISIBLE);
				}
				restartLoader();
			}

		});
		mSearchField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// On Done the keyboard is hidden and focus moves to a hidden view so the
						// field gives it up; if the no-match message is showing, the text is
						// cleared, and through the watcher above that reloads the unfiltered list.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
									.getSystemService(
											Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(
									mSearchField.getWindowToken(), 0);
							mHiddenFocus.requestFocus();
							if (mEmptySearch.getVisibility() == View.VISIBLE) {
								mSearchField.setText("");
							}
						}
						// Returning false leaves the default handling of the action in place.
						return false;
					}
				});

		jobs.addHeaderView(header);
	}

	/**
	 * Builds the body of a raw SQL WHERE clause: the JobsFilter clause first, then, when the
	 * search field has text, a bracketed OR over ref, title, description and a customer sub-select
	 * on first name, last name and company. Matching is a lower-cased prefix match; for the input
	 * "O'Br", each column is compared with 'o''br%'. The result is an empty string when neither
	 * part applies.
	 */
	private String getSelection() {

		StringBuilder completeSelection = new StringBuilder();

		String jobSelection = JobsFilter.getInstance().getJobsListSqlFilter();

		if (!TextUtils.isEmpty(jobSelection))
			completeSelection.append(jobSelection);

		Editable filter = mSearchField.getText();

		if (!TextUtils.isEmpty(filter)) {

			// Quotes are doubled so the search text stays inside the SQL literal
			String filterArgs = "'"
					+ filter.toString().toLowerCase(Locale.getDefault())
							.replace("'", "''") + "%'";

			// AND is added only when a JobsFilter clause is present, so a search on its own starts
			// with the bracket.
			if (completeSelection.length() > 0)
				completeSelection.append(" AND ");
			completeSelection.append("(LOWER(ref) like " + filterArgs);
			completeSelection.append(" OR LOWER(title) like " + filterArgs);
			completeSelection.append(" OR LOWER(description) like " + filterArgs);
			completeSelection
					.append(" OR customerid in (SELECT id FROM customers WHERE LOWER(name_first) like "
							+ filterArgs);
			completeSelection.append(" OR LOWER(name_last) like " + filterArgs);
			completeSelection.append(" OR LOWER(company) like " + filterArgs);
			// Closes the customer sub-select first and then the outer OR group.
			completeSelection.append("))");

		}

		return completeSelection.toString();
	}

	/**
	 * Skipped while the fragment is not added, so late observer or watcher callbacks never reach
	 * the loader manager.
	 */
	private void restartLoader() {
		if (isAdded()) {
			getLoaderManager().restartLoader(JOBS_LOADER_ID, null, this);
		}
	}

	public Job getSelectedJob() {
		return selectedJob;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		restartLoader();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		selectedJob = null;
	}

	@Override
	public Loader<List<Job>> onCreateLoader(int id, Bundle args) {

		// Without search text, the JobsLoader is returned with no builder set. With search text, a
		// builder with the JobsFilter order and the combined selection is attached. A SQLException
		// is reported, and the loader is still returned.
		AbstractCollectionLoader<Job, Long> loader = new JobsLoader(
				getActivity());
		// Only a non-empty search replaces the loader's default query
		try {
			if (!TextUtils.isEmpty(mSearchField.getText())) {

				QueryBuilder<Job, Long> queryBuilder = GeoopApplication.dbFactory
						.getJobsRepository().queryBuilder();
				String order = JobsFilter.getInstance().getOrderBySql();
				if (!TextUtils.isEmpty(order)) {
					queryBuilder.orderByRaw(order);
				}
				Where<Job, Long> where = queryBuilder.where();
				where.raw(getSelection());
				queryBuilder.setWhere(where);
				loader.setBuilder(queryBuilder);
				Ln.d("onCreateLoader --> completeSQL: %s",
						queryBuilder.prepareStatementString());
			}
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle("Job list");
		return inflater.inflate(R.layout.job_list_dialog, container, false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The search header takes list position 0
		int pos = position - 1;
		// If the adapter throws, for example for the header row at position 0 (pos -1), the error
		// is logged, selectedJob keeps its earlier value and the dialog still dismisses.
		try {
			selectedJob = mAdapter.getItem(pos);
		} catch (Exception e) {
			Ln.e(e);
		}
		dismiss();
	}

	@Override
	public void onLoaderReset(Loader<List<Job>> loader) {
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity()
				.getContentResolver()
				.registerContentObserver(DefaultContract.Job.CONTENT_URI, true /*
																 * Notify
																 * descendants
																 */,
						observer);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		addSearchHeader();
		mAdapter = new JobsAdapter(getActivity(), getLoaderManager());
		jobs.setAdapter(mAdapter);
		jobs.setOnItemClickListener(this);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onLoadFinished(Loader<List<Job>> loader, List<Job> jobsList) {
		// An order of exactly "" from JobsFilter means no SQL ordering was applied, so the jobs
		// are sorted in memory by coordinate; a null order skips sorting.
		String order = JobsFilter.getInstance().getOrderBySql();
		if (order != null && order.equals("")) {
			Collections.sort(jobsList, new Job.SortByCoordinate());
		}

		mSearchProgress.setVisibility(View.GONE);
		// Each load replaces the adapter's contents completely; nothing is merged.
		mAdapter.clear();
		mAdapter.addAll(jobsList);
		mAdapter.notifyDataSetChanged();

		if (jobsList.size() > 0) {
			mEmptySearch.setVisibility(View.GONE);
			mNoResult.setVisibility(View.GONE);
			jobs.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			// Selecting the first visible position again keeps the scroll place after the data is
			// swapped.
			int visible_pos = jobs.getFirstVisiblePosition();
			jobs.setSelection(visible_pos);

			// Fast scroll is turned on only for lists of more than 20 jobs.
			if (jobsList.size() > 20) {
				jobs.setFastScrollEnabled(true);
			} else {
				jobs.setFastScrollEnabled(false);
			}
		} else {
			// With a search active, the list stays visible and the header shows the no-result
			// message, so the search can still be edited; without a search, the whole list is
			// replaced by the empty view.
			if (mSearchFilter.length() > 0) {
				mNoResult.setVisibility(View.VISIBLE);
				mEmptySearch.setText(R.string.jobs_search_empty);
				mEmptySearch.setVisibility(View.VISIBLE);
			} else {
				jobs.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
			}
		}
	}
}
