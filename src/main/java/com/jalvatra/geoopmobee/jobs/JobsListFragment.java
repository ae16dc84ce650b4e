/*
 * Shows the locally stored job list in a sectioned list view and keeps it in step with filter,
 * sort order, search text and data changes. Every change ends in restartLoaders, which rebuilds
 * one loader whose query onCreateLoader assembles from JobsFilter and the search text.
 * onLoadFinished then fills the adapter from the loader rows, or from mServerJobs while a server
 * search result is held. Server search, pull-to-refresh and status loading go through the Retrofit
 * endpoint and the presenter, which report back through the view-contract methods. Receivers and
 * content observers are registered in onResume and unregistered in onPause, so reloads only happen
 * while the fragment is resumed.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.JobsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.RecentJob;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.JobListFilterDialog;
import com.jalvatra.geoopmobee.dialogs.JobListOrderDialog;
import com.jalvatra.geoopmobee.job.adapter.JobsAdapter;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.sectionlist.SectionsListView;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.PullToRefreshView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobsListFragment extends GpFragment implements LoaderManager.LoaderCallbacks<List<Job>>,
        AdapterView.OnItemClickListener, View.OnClickListener, JobsFilter.OnJobFilterChangedListener,
        JobsFilter.OnJobOrderChangedListener, PullToRefreshView.OnRefreshListener, View.OnTouchListener,
        JobListContract.JobListViewContract {
    public static final String MESSAGE_CONTACT_ADMIN = "Failure: Please contact admin to access the relevant section";
    private static final String SELECTED_JOB = "selected_job";
    private static final String CURRENT_LISTVIEW_TOP = "CURRENT_LISTVIEW_TOP";
    private static final String CURRENT_LISTVIEW_INDEX = "CURRENT_LISTVIEW_INDEX";
    /**
     * Restarts the job loader whenever a broadcast with the "job_filter_changed" action arrives,
     * so filter changes made elsewhere reach this list.
     */
    private final BroadcastReceiver mFilterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            restartLoaders();
        }
    };
    private JobsAdapter mAdapter;
    @InjectView(android.R.id.empty)
    private View mListEmpty;
    @InjectView(R.id.list)
    private SectionsListView mListView;
    /**
     * The handler is bound to the main looper, so onChange runs on the UI thread and may touch the
     * loader manager and views directly.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // This restarts the same loader that initLoaders creates.
            restartLoaders();
        }
    };
    // both customised for searching on server
    private View mLoadMoreFromServer;
    private View mShowMore;
    /**
     * Rows from the last server search, already re-read from the local database; while not null,
     * onLoadFinished shows these instead of the loader rows.
     */
    private List<Job> mServerJobs = null;
    /**
     * Set once a job row is opened and reset in onResume; onQueryTextChange reads it to decide
     * whether held server results are dropped.
     */
    private boolean mOpenSearchedJob = false;
    /**
     * First visible row index and its pixel offset, saved before leaving the list and reapplied
     * after every load.
     */
    private int currentListViewIndex;
    private int currentListViewTop;
    /**
     * Current search box text; when not empty, onCreateLoader adds the text-match clause from
     * getSelection to the query.
     */
    private String mCurrentSearch;
    private SearchView mSearchView;
    @InjectView(R.id.filter)
    private View filter;
    @InjectView(R.id.current_filter)
    private TextView currentFilter;
    @InjectView(R.id.loading_container)
    private View loadingContainer;
    @InjectView(R.id.no_jobs_reason)
    private TextView noJobsReason;
    @InjectView(R.id.pull_to_refresh)
    private PullToRefreshView mPullToRefreshView;
    /**
     * Created in onViewCreated only when a context is available; onResume, onRefresh and
     * onDestroyView call into it.
     */
    private JobListContract.JobListPresenterContract presenter = null;

    /**
     * Opens the job-creation screen by sending an insert intent for the job content URI, with a
     * category taken from the host activity.
     */
    private void addJob() {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setData(DefaultContract.Job.CONTENT_URI);
        i.addCategory(UIUtil.getIntentCategory(getActivity()));
        startActivity(i);
    }

    /**
     * Runs the current search text against the server, caches the results and shows them in place
     * of the local rows. The call is asynchronous, so the button is disabled and its label changed
     * before the request, and both are restored in every outcome.
     */
    private void continueSearchOnServer() {
        final String theSearch = mCurrentSearch;
        // With no search text there is nothing to send, so the buttons stay as they are.
        if (TextUtils.isEmpty(theSearch)) {
            return;
        }

        // first disable the buttons
        mLoadMoreFromServer.setEnabled(false);
        // mShowMore is the continue_search view found inside the footer in onViewCreated and is
        // used here as a TextView.
        final TextView sb = (TextView) mShowMore;
        sb.setText(R.string.searching_on_server);

        // Query parameters for the jobs endpoint: field list, search condition, page size from
        // JobRequest, and newest-modified first.
        Map<String, String> query = new HashMap<String, String>();
        query.put("fields", JobRequest.getSearchFields());
        query.put("where", JobRequest.search(theSearch));
        query.put("page", JobRequest.maxSearchRecords());
        query.put("sort", "modified[desc]");

        try {
            Ln.d("Continuesearch starting");
            // The callback runs later, so the fragment may already be detached when success or
            // failure is called.
            GeoopSession.getApiService().getJobsEndpoint()
                    .getAll(query, new Callback<EndpointResponse<Job>>() {

                        @Override
                        public void success(EndpointResponse<Job> object,
                                Response response) {
                            // Stores the response locally first, so the lookups by id below can
                            // find each returned job in the jobs repository.
                            try {
                                GeoopApplication.dbFactory
                                        .handleJobSearchResponse(object);

                                JobsListFragment.this.mServerJobs = object
                                        .getItems();

                                Ln.d("loading jobs mServerJobs "
                                        + mServerJobs);

                                List<Job> j = new ArrayList<Job>();

                                for (Job completeJob : mServerJobs) {

                                    Ln.d("loading jobs completeJob "
                                            + completeJob.getId());
                                    // Each server job is replaced by the row read back from the
                                    // local repository for the same id, so the list shows the
                                    // stored version of every hit.
                                    Job jobWithWhoseStatusObject = GeoopApplication.dbFactory
                                            .getJobsRepository().queryForId(
                                                    completeJob.getId());
                                    Ln.d("loading jobs jobWithWhoseStatusObject getTitle "
                                            + jobWithWhoseStatusObject
                                                    .getTitle());
                                    Ln.d("loading jobs jobWithWhoseStatusObject getStatus "
                                            + jobWithWhoseStatusObject
                                                    .getStatus());

                                    j.add(jobWithWhoseStatusObject);

                                }
                                // The list built from local rows replaces the raw server items and
                                // is what onLoadFinished will show.
                                mServerJobs = j;
                                Ln.d("loading jobs mServerJobs "
                                        + mServerJobs);
                                Ln.d("loading jobs "
                                        + mServerJobs.size());

                                // On hits the adapter is filled at once, and the loader is
                                // restarted; its onLoadFinished shows mServerJobs again because
                                // the field is now set.
                                if (mServerJobs.size() > 0) {
                                    mAdapter.clear();
                                    mAdapter.addAll(mServerJobs);
                                    restartLoaders();
                                    Ln.d("Continuesearch completed successfully");
                                } else {
                                    Ln.d("Continuesearch Nothing found");
                                    // nothing found
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.jobs_search_empty),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception t) {
                                GeoopApplication.getBugTraker()
                                        .logAndSendError(t);
                            } finally {
                                // The activity may be gone by the time the response arrives, so
                                // the progress indicator is only hidden when one is attached.
                                Activity tmp = getSherlockActivity();
                                if (tmp != null) {
                                    tmp.setProgressBarIndeterminateVisibility(false);
                                }
                                mLoadMoreFromServer.setEnabled(true);
                                sb.setText(R.string.continue_search);
                                Ln.d("Continuesearch tidyup");
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Errors are handed to the database factory's error handler; anything
                            // it throws is reported rather than propagated into Retrofit.
                            try {
                                GeoopApplication.dbFactory
                                        .handleRetrofitError(error);
                            } catch (Exception e) {
                                GeoopApplication.getBugTraker()
                                        .logAndSendError(e);
                            } finally {
                                Activity tmp = getSherlockActivity();
                                if (tmp != null) {
                                    tmp.setProgressBarIndeterminateVisibility(false);
                                }
                                mLoadMoreFromServer.setEnabled(true);
                                sb.setText(R.string.continue_search);
                                Ln.d("Continue search retrofit failure:"
                                        + error.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            // Reached only when issuing the request itself throws; the button and label are
            // restored here because neither callback will run.
            GeoopApplication.getBugTraker().logAndSendError(e);
            sb.setText(R.string.continue_search);
            mLoadMoreFromServer.setEnabled(true);
            Ln.d("Continue search unknown failure:" + e.getMessage());

        }

        // The progress indicator is turned on after the request is issued and is turned off again
        // in the callbacks' finally blocks.
        getSherlockActivity().setProgressBarIndeterminateVisibility(true);

    }

    private void displayOrderMenu() {
        JobListOrderDialog jobListOrderDialog = new JobListOrderDialog();
        jobListOrderDialog.setOrderChangedListener(this);
        DialogUtils.destroyAndShow(getFragmentManager(), jobListOrderDialog);
    }

    public static JobsListFragment newInstance() {
        return new JobsListFragment();
    }

    /**
     * Every reload uses the same fixed loader id that initLoaders and onDestroyView use.
     */
    private void restartLoaders() {
        restartLoaders(-2123025100);
    }

    /**
     * Puts the list back where updateCurrentListViewPosition recorded it; called after each load
     * so refreshes do not jump to the top.
     */
    private void restoreListViewCorrectPosition() {
        mListView.setSelectionFromTop(currentListViewIndex, currentListViewTop);
    }

    private void showFilter() {
        JobListFilterDialog jobListFilterDialog = new JobListFilterDialog();
        jobListFilterDialog.setOnFilterChangedListener(this);
        DialogUtils.destroyAndShow(getFragmentManager(), jobListFilterDialog);
    }

    /**
     * Records the first visible row and how far its top edge sits from the list top. For example,
     * row 12 scrolled 30 pixels past the top gives index 12 and top -30, and
     * setSelectionFromTop(12, -30) restores that view.
     */
    private void updateCurrentListViewPosition() {
        currentListViewIndex = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        // With no child views, as in an empty list, the offset falls back to 0.
        currentListViewTop = (v == null) ? 0 : v.getTop();
    }

    /**
     * Ends the pull-to-refresh gesture with an alert icon and an error text shown for 3000 ms.
     */
    @Override
    public void failedRefreshAllJobs() {
        mPullToRefreshView
                .refreshCompleted(GeoopApplication.instance().getResources()
                        .getDrawable(R.drawable.ic_action_alert),
                        "Error in refreshing jobs", 3000L);
    }

    /**
     * Builds the filter summary line from the four JobsFilter flags, adding one label per active
     * flag in a fixed order.
     */
    @Override
    public void fillData() {
        ArrayList<String> slices = new ArrayList<String>();
        Context c = GeoopApplication.instance();
        if (JobsFilter.getInstance().isShowingMyJobs()) {
            slices.add(c.getString(R.string.my_jobs));
        }
        if (JobsFilter.getInstance().isShowingUnscheduledJobs()) {
            slices.add(c.getString(R.string.unscheduled));
        }
        if (JobsFilter.getInstance().isShowingEveryoneJobs()) {
            slices.add(c.getString(R.string.everyone));
        }
        if (JobsFilter.getInstance().isShowingCompletedJobs()) {
            slices.add(c.getString(R.string.completed));
        }
        // The labels are joined with " + ", and "None" is passed as Utils.join's third argument.
        this.currentFilter.setText("Showing: " + Utils.join(slices, " + ", "None"));
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Returns the JobsFilter SQL filter, extended when search text exists with a case-insensitive
     * LIKE match over job fields and linked customer names.
     */
    public String getSelection() {
        String selection = JobsFilter.getInstance().getJobsListSqlFilter();
        if (TextUtils.isEmpty(selection)) {
            selection = "";
        }
        // Example: the text "O'Brien  st" becomes "o''brien  st" after quoting and lowering, then
        // "'%o''brien  st%'" after wrapping, and then "'%o''brien st%'" once repeated spaces
        // collapse to one.
        if (!TextUtils.isEmpty(mCurrentSearch)) {

            // solution for apostrophe is to quote them with one more
            String search = mCurrentSearch.replace("'", "''");
            // Lower-casing here matches the LOWER() applied to every column below, so the match
            // ignores case on both sides.
            String newSearch = ("'%" + search.toLowerCase(Locale.getDefault())
                    + "%'").trim().replaceAll(" +", " ");
            // appending to given filter
            StringBuilder s = new StringBuilder().append(selection);
            // The match is appended with AND after the filter, so a row must pass the filter and
            // match at least one of the fields.
            s.append(" AND (LOWER(ref) like " + newSearch);

            s.append(" OR LOWER(" + "title" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "description" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "address" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "suburb" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "city" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "postcode" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "state" + ") like "
                    + newSearch);
            s.append(" OR LOWER(" + "external_id" + ") like "
                    + newSearch);

            // The customer subquery's condition continues over the next three appends and is
            // closed, together with the outer group, by the "))" after the company test.
            s.append(" OR " + "customerid" + " in (SELECT "
                    + "id" + " FROM "
                    + "customers" + " WHERE LOWER("
                    + "name_first" + ") like " + newSearch);
            s.append(" OR LOWER(" + "name_last" + ") like "
                    + newSearch);

            // nicer to be able to enter first last name for autocomplete also
            s.append(" OR LOWER(" + "name_first" + ") || ' ' || LOWER("
                    + "name_last" + ") like " + newSearch);

            // The company test closes both the subquery and the outer OR group.
            s.append(" OR LOWER(" + "company"
                    + ") like " + newSearch + "))");
            selection = s.toString();
            Ln.d("DBquery: " + selection);
        }
        return selection;
    }

    @Override
    public Uri getUri() {
        return DefaultContract.Job.CONTENT_URI;
    }

    @Override
    public void hideLoading() {
    }

    /**
     * initLoader reuses a loader that already exists under this id; restartLoaders destroys it
     * first to force a new query.
     */
    @Override
    public void initLoaders() {
        // Same fixed id as restartLoaders and onDestroyView.
        getLoaderManager().initLoader(-2123025100, null, this);
    }


    @Override
    public void loadStatuses() {
        restartLoaders();
    }

    /**
     * Options menu support is turned on here so onCreateOptionsMenu will run for this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        JobsAdapter.jobListSelected();
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter:
                showFilter();
                break;
            case R.id.continue_search:
                continueSearchOnServer();
                break;
        }
    }

    /**
     * Builds the job query for the loader: the raw order from JobsFilter, the raw filter, and,
     * when search text exists, getSelection's clause joined with AND.
     */
    @Override
    public Loader<List<Job>> onCreateLoader(int arg0, Bundle arg1) {
        Ln.d("OncreateLoader started ");
        // The loading panel only appears when nothing is shown yet, so reloads over a filled list
        // keep the old rows visible.
        if (mAdapter.isEmpty()) {
            loadingContainer.setVisibility(View.VISIBLE);
            noJobsReason.setVisibility(View.GONE);
        }
        // The loader is created before the query so that a SQLException still returns a loader,
        // only without a builder set.
        AbstractCollectionLoader<Job, Long> loader = new JobsLoader(getActivity());

        try {
            QueryBuilder<Job, Long> queryBuilder = GeoopApplication.dbFactory
                    .getJobsRepository().queryBuilder();
            // An empty or null order string adds no ORDER BY; onLoadFinished sorts by coordinate
            // in memory when it is empty.
            String jobsListSqlSort = JobsFilter.getInstance().getOrderBySql();
            if (!TextUtils.isEmpty(jobsListSqlSort)) {
                queryBuilder.orderByRaw(jobsListSqlSort);
            }
            // The filter is always applied as the first raw condition, whatever the search text.
            Where<Job, Long> where = queryBuilder.where();
            where.raw(JobsFilter.getInstance().getJobsListSqlFilter());
            if (!TextUtils.isEmpty(mCurrentSearch)) {
                where.and().raw(getSelection());
            }

            // The builder handed to the loader carries the combined where clause.
            queryBuilder.setWhere(where);

            loader.setBuilder(queryBuilder);
            long time = System.currentTimeMillis();
            // The prepared SQL is only built to be logged, together with how long preparing it
            // took.
            String completeSQL = queryBuilder.prepareStatementString();
            Ln.d("onCreateLoader (taken:"
                    + (System.currentTimeMillis() - time) + ")-->"
                    + " completeSQL: %s", completeSQL);
        } catch (SQLException e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        Ln.d("oncreateloader finished");
        return loader;

    }

    /**
     * Builds the collapsible search action, reapplies any search that was active before the menu
     * was rebuilt, and hides the add-job item for users without add permission.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Ln.d("Oncreateoptionsmenu");
        // Captured before any listener fires, because setQuery and expandActionView below call
        // back into handlers that rewrite or clear mCurrentSearch.
        final String s = mCurrentSearch;
        mSearchView = new SearchView(getSherlockActivity().getSupportActionBar()
                .getThemedContext());
        mSearchView.setQueryHint("Search");
        mSearchView.setIconifiedByDefault(true);
        // Every keystroke stores the text and restarts the loader, so the local list filters as
        // the user types; returning false leaves the default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // hide keyboard on submit
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // on change, text search
                mCurrentSearch = newText;
                // enable the button to show more from the server
                boolean hasSearch = !TextUtils.isEmpty(mCurrentSearch);
                mShowMore.setEnabled(hasSearch);

                // Held server results are dropped when the text becomes empty, so the next load
                // shows the local rows again.
                if ((!mOpenSearchedJob && (mCurrentSearch == null)) || (mCurrentSearch.length() == 0)) {
                    // remove the server search before anything happens
                    mServerJobs = null;
                }
                // The reload runs on every text change, including the change to empty text caused
                // by collapsing the search.
                restartLoaders();
                return false;
            }
        });

        // The search item is added before the menu resource is inflated, with order 2.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, 2, "Search");
        item.setIcon(R.drawable.abs__ic_search);

        item.setActionView(mSearchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Expanding adds the server-search footer; collapsing removes it and resets all search
        // state.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // setQuery with empty text fires onQueryTextChange, which also restarts the loader;
            // initLoaders then ensures a loader exists under the fixed id.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // remove server search
                mListView.removeFooterView(mLoadMoreFromServer);
                mListView.setEmptyView(mListEmpty);
                mServerJobs = null;
                mCurrentSearch = "";
                mSearchView.setQuery("", true/* submit */);
                initLoaders();
                return true;
            }

            // The empty view is removed while searching so the list and its footer stay visible
            // when no local rows match; the continue button is enabled only when text is present.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // add server search
                mListView.addFooterView(mLoadMoreFromServer);
                mShowMore.setEnabled(!TextUtils.isEmpty(mCurrentSearch));
                // remove emptyview
                mListView.setEmptyView(null);
                return true;
            }
        });

        // Restores the search from before the rebuild: expanding adds the footer, and setQuery
        // sends the text through onQueryTextChange without submitting.
        if (!TextUtils.isEmpty(s)) {
            item.expandActionView();
            mSearchView.setQuery(s, false);
        }

        inflater.inflate(R.menu.job_list_fragment, menu);

        // The add item is only hidden when permissions are present and say adding is not allowed;
        // with null permissions it stays visible.
        Permissions perms = GeoopSession.getInstance().getLoggedUser()
                .getPermissions();
        if (perms != null) {
            if (!perms.getCanAddJobs()) {
                // remove job from actionbar if no add perms
                menu.findItem(R.id.add_job).setVisible(false);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Ln.d("Oncreateview");
        return inflater.inflate(R.layout.jobs_list_fragment, container, false);
    }

    /**
     * Destroys the loader together with the views, so no load result is delivered to views that no
     * longer exist, and lets the presenter release its state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(-2123025100);
        if (presenter != null) {
            presenter.clear();
        }
    }

    @Override
    public void onFilterChanged() {
        restartLoaders();
    }

    /**
     * Opens the tapped job, unless the user has neither job-detail nor note access, and records it
     * as a recently opened job before launching the detail screen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long id) {

        // Null permissions do not block access; only a present set lacking both rights shows the
        // contact-admin notification.
        Permissions perms = GeoopSession.getInstance().getLoggedUser()
                .getPermissions();
        if (perms != null && !perms.getCanAcessJobDetails()
                && !perms.getCanAccessNotes()) {
            GopNotificationManager.displayNotification(InfoNotificationUtils
                    .informativeNotification(MESSAGE_CONTACT_ADMIN));
            return;
        } else {
            // user can access job details

            // a job has been selected, so clear the active visit
            Preferences.setLong("visit_id", getActivity(), -1L);

            // A null item returns without opening anything.
            Job j = mAdapter.getItem(position);
            if (j == null) {
                return;
            }
            // The selected id is set on the adapter so the tapped row stays marked after the list
            // reloads.
            long jobId = j.getId();
            mAdapter.setSelectedJobId(jobId);
            try {

                Dao<RecentJob, ?> daoForJob = GeoopApplication.dbFactory
                        .getRecentJobsRepository();

                // Looks up an existing recent-job row for this job id; the first match is reused,
                // otherwise a new row is made, so one job keeps one row.
                List<RecentJob> list = daoForJob.queryForEq("jobid", jobId);
                RecentJob recentJob;
                if (list.isEmpty()) {
                    recentJob = new RecentJob();
                    recentJob.setJob(j);
                } else {
                    recentJob = list.get(0);
                }
                Date time = new Date();
                recentJob.setTimestamp(time);
                // Seven days in milliseconds: 7 * 24 * 3,600,000 = 604,800,000, which still fits
                // in an int before being widened to long.
                long time2 = 7 * 24 * 3600000;
                daoForJob.createOrUpdate(recentJob);
                // Recent-job rows older than seven days before this click are deleted; the row
                // just saved has the current time and stays.
                long cutoff = time.getTime() - time2;

                DeleteBuilder<RecentJob, ?> deleteBuilder = daoForJob.deleteBuilder();
                deleteBuilder.where().lt("timestamp", new Date(cutoff));
                deleteBuilder.delete();
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }

            // The scroll position is saved before leaving, so the reload on return puts the list
            // back in the same place.
            updateCurrentListViewPosition();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(DefaultContract.Job.buildUriForId(jobId));
            i.addCategory(UIUtil.getIntentCategory(getActivity()));
            startActivity(i);
            // Marks that a job was opened; onResume clears it again.
            mOpenSearchedJob = true;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.add_job:
                addJob();
                return true;
            case R.id.sort_order:
                displayOrderMenu();
                return true;
            // Asks the application for an immediate background sync and shows a short "Updating"
            // message; the list updates through the content observers when data changes.
            case R.id.sync:
                // sync!
                GeoopApplication.instance().requestImmediateBackgroundSync(true);
                Utils.say("Updating");
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onOrderChanged() {
        restartLoaders();
    }

    /**
     * Unregisters what onResume registered, so reloads stop while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mFilterChangedReceiver);
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onRefresh() {
        presenter.refreshAllJobDetails();
    }

    /**
     * Registers the filter receiver and the content observer on job, note, client and user URIs;
     * job, client and user also match their descendant URIs, notes only the exact URI.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reset on each return, so held server results can be dropped again on the next empty
        // search text.
        mOpenSearchedJob = false;
        IntentFilter intentFilter = new IntentFilter(
                "job_filter_changed");
        getActivity().registerReceiver(mFilterChangedReceiver, intentFilter);
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.Job.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.Note.CONTENT_URI, false, observer);
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.Client.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.User.CONTENT_URI, true, observer);
        // Loading statuses through the presenter ends in loadStatuses, which restarts the job
        // loader.
        presenter.getStatuses(true);
    }

    /**
     * Saves the selected job id and the current scroll position whenever an adapter exists;
     * onViewCreated reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mAdapter != null) {
            updateCurrentListViewPosition();
            bundle.putLong(SELECTED_JOB, mAdapter.getSelectedJobId());
            bundle.putInt(CURRENT_LISTVIEW_INDEX, currentListViewIndex);
            bundle.putInt(CURRENT_LISTVIEW_TOP, currentListViewTop);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getSherlockActivity().getSupportActionBar().setTitle("Job List");
        EventLogger.INSTANCE.recordLifecycle("JobListFragment (Jobs)", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("JobListFragment (Jobs)", "Stopped");
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return PullToRefreshUtils.onTouch(v, e, mPullToRefreshView);
    }

    /**
     * Creates the adapter and presenter, restores selection and scroll position from saved state,
     * wires the list listeners, and inflates the server-search footer, which is only attached
     * while search is expanded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Ln.d("onViewCreated started");
        super.onViewCreated(view, savedInstanceState);
        // The adapter gets the loader manager along with the activity, so it can run loaders of
        // its own.
        mAdapter = new JobsAdapter(getActivity(), getLoaderManager());
        if (getContext() != null) {
            presenter = new JobListPresenter(this);
        }
        // Restores the values written by onSaveInstanceState; the "selected_job" literal matches
        // SELECTED_JOB.
        if (savedInstanceState != null) {
            long stateJobId = savedInstanceState.getLong("selected_job");
            currentListViewIndex = savedInstanceState
                    .getInt(CURRENT_LISTVIEW_INDEX);
            currentListViewTop = savedInstanceState.getInt(CURRENT_LISTVIEW_TOP);
            mAdapter.setSelectedJobId(stateJobId);
        }
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mListEmpty);
        mListView.setOnItemClickListener(this);
        mListView.setOnTouchListener(this);
        // Scroll events go to the host activity only when it implements the scroll listener
        // interface.
        if (getActivity() instanceof AbsListView.OnScrollListener) {
            mListView.setOnScrollListener((AbsListView.OnScrollListener) getActivity());
        }
        filter.setOnClickListener(this);
        // The footer is inflated without a parent and kept in a field; onMenuItemActionExpand adds
        // it to the list and onMenuItemActionCollapse removes it.
        mLoadMoreFromServer = getLayoutInflater(null).inflate(
                R.layout.load_more_from_server, null);
        // mShowMore is only set when inflation gives a view; continueSearchOnServer and the search
        // handlers rely on it.
        if (mLoadMoreFromServer != null) {
            mShowMore = mLoadMoreFromServer.findViewById(R.id.continue_search);
            mShowMore.setOnClickListener(this);
        }
        mPullToRefreshView.setOnRefreshListener(this);
        Ln.d("onViewCreated ended");
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> arg0) {
    }


    @Override
    public void showLoading() {
    }

    /**
     * Shows presenter messages as an API error notification, passing null as the second argument.
     */
    @Override
    public void showMessage(@Nullable final String message) {
        GopNotificationManager.displayNotification(InfoNotificationUtils
                .apiNotificationError(message, null));
    }

    /**
     * Ends the pull-to-refresh gesture with a done icon and the refreshed text for 3000 ms, then
     * reloads the list so refreshed rows appear.
     */
    @Override
    public void successRefreshAllJobs() {
        mPullToRefreshView
                .refreshCompleted(GeoopApplication.instance().getResources()
                        .getDrawable(R.drawable.ic_action_done),

                        getString(R.string.jobs_refreshed), 3000L);
        // The reload picks up jobs the refresh stored locally.
        restartLoaders();
    }

    /**
     * Destroying and then initialising the loader forces onCreateLoader to run again with the
     * current filter, order and search; initLoader alone would keep the old query.
     */
    private void restartLoaders(int jobsListLoaderId) {
        // Observers, receivers and async callbacks can fire when the fragment is not added, and in
        // that case no reload is started.
        if (isAdded()) {
            getLoaderManager().destroyLoader(jobsListLoaderId);
            getLoaderManager().initLoader(jobsListLoaderId, null, this);
        }
    }

    /**
     * Shows the load result: sorts by coordinate when the order SQL is empty, fills the adapter
     * from mServerJobs or the loader rows, restores scroll position, and picks an empty-state
     * message.
     */
    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        Ln.d("onLoadFinished");
        try {
            String sql;

            // A null order string skips sorting, and a non-empty one means the SQL ORDER BY
            // already sorted the rows; only the empty string triggers the in-memory coordinate
            // sort.
            sql = JobsFilter.getInstance().getOrderBySql();

            if (sql != null) {
                if (sql.equals("")) {
                    Collections.sort(data, new Job.SortByCoordinate());
                }
            }

            loadingContainer.setVisibility(View.GONE);
            // With no session the loading panel is still hidden, but the adapter keeps its old
            // rows.
            if (GeoopSession.getInstance() == null) {
                // don't bother with updating the data if user signed out
                return;
            }
            // The adapter is cleared and refilled on every load, so stale rows from the previous
            // query do not remain.
            mAdapter.clear();
            // While a server search result is held, it replaces the loader rows, even though the
            // loader ran the local search query.
            List<Job> jobs = mServerJobs;
            if (jobs != null) {
                mAdapter.addAll(jobs);
            } else {
                mAdapter.addAll(data);
            }

            // Reapplies the last recorded position; it is only updated on item clicks and state
            // saves, so plain reloads return to that spot.
            restoreListViewCorrectPosition();

            // The visibility and empty-message decisions use the same rows shown in the adapter.
            if ((jobs != null ? jobs : data).size() > 0) {
                mListView.setVisibility(View.VISIBLE);
                mListEmpty.setVisibility(View.GONE);
                // Fast scrolling is turned on only for more than 20 rows, for example on at 21
                // rows and off at 20.
                mListView.setFastScrollEnabled((jobs != null ? jobs : data).size() > 20);
            } else {
                // The message depends on whether search text exists: a search miss names the
                // search text, otherwise the current filter is given as the reason.
                if (!TextUtils.isEmpty(mCurrentSearch)) {
                    noJobsReason.setVisibility(View.VISIBLE);
                    noJobsReason.setText("Cannot find any Job for the search '"
                            + mCurrentSearch + "'");
                } else {
                    noJobsReason.setVisibility(View.VISIBLE);
                    noJobsReason.setText("Cannot find Jobs for the current Filter");
                }
            }
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }

        // Runs on every load, including the signed-out return above, so the filter summary matches
        // the filter used for the query.
        fillData();
    }
}
