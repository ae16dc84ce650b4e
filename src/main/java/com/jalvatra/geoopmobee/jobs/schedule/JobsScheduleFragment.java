/*
 * Shows the user's visits in two tabs, current and past, split at today's morning instant and
 * narrowed by the shared JobsFilter settings. Each tab has its own loader, keyed by a resource id,
 * and its own adapter. Loader results reach onLoadFinished, which passes them to
 * scheduleLoaderStuff only when their tab is selected; that method swaps the items, keeps the
 * scroll position and toggles the empty, loading and reason views. While resumed, one content
 * observer watches four provider URIs and rebuilds both loaders on any change. Pull-to-refresh and
 * the feature-toggle prompt go through presenters that call back into this fragment.
 */
package com.jalvatra.geoopmobee.jobs.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.VisitsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.JobScheduleFilterDialog;
import com.jalvatra.geoopmobee.job.adapter.JobsScheduleAdapter;
import com.jalvatra.geoopmobee.jobs.JobListContract;
import com.jalvatra.geoopmobee.jobs.JobListPresenter;
import com.jalvatra.geoopmobee.jobs.JobsFilter;
import com.jalvatra.geoopmobee.jobs.invite.FeatureToggleContract;
import com.jalvatra.geoopmobee.jobs.invite.FeatureTogglePresenter;
import com.jalvatra.geoopmobee.jobs.invite.InviteUsersDialogFragment;
import com.jalvatra.geoopmobee.jobs.invite.InviteUsersDialogInterface;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.sectionlist.SectionsListView;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.PullToRefreshView;
import com.solvolix.android.ui.ScrollableHeader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.base.AbstractInstant;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Implements the loader callbacks for both visit lists and the click handling for the tabs, the
 * filter button and the past-list footer. It also implements a touch handler that decides whether
 * pull-to-refresh may intercept a gesture, and the view contracts that the job-list and
 * feature-toggle presenters call back into.
 */
public class JobsScheduleFragment extends GpFragment implements LoaderManager.LoaderCallbacks<List<Visit>>,
        AdapterView.OnItemClickListener, View.OnClickListener, JobsFilter.OnVisitFilterChangedListener, PullToRefreshView.OnRefreshListener, View.OnTouchListener, JobListContract.JobListViewContract,
        FeatureToggleContract.FeatureToggleViewContract, InviteUsersDialogInterface {

    /**
     * The view fields below are injected from the inflated layout, so they can only be used once
     * the fragment's view exists, not in onAttach or onCreate.
     */
    @InjectView(R.id.schedule_current_filter)
    private TextView scheduleCurrentFilter;

    @InjectView(R.id.filter)
    private View mFilter;

    @InjectView(R.id.current_title)
    private TextView mCurrentTitle;

    @InjectView(R.id.past_title)
    private TextView mPastTitle;

    @InjectView(R.id.scroll_header)
    private ScrollableHeader mScrollHeader;

    @InjectView(R.id.current_tab)
    private View mCurrentTab;

    @InjectView(R.id.past_tab)
    private View mPastTab;

    /**
     * Shown while isLoadingCurrent is still true; see showHideLoadingView.
     */
    @InjectView(R.id.current_list_loading_container)
    private View currentListLoading;

    @InjectView(R.id.current_list)
    private SectionsListView mCurrentList;

    @InjectView(R.id.past_list)
    private SectionsListView mPastList;

    @InjectView(R.id.past_list_loading_container)
    private View pastListLoading;

    @InjectView(R.id.pull_to_refresh)
    private PullToRefreshView mPullToRefreshView;

    /**
     * The two empty views are toggled by showHideEmptyContainer, and only the one for the list
     * being refreshed can be visible.
     */
    @InjectView(R.id.current_list_empty)
    private View currentListEmptyView;
    @InjectView(R.id.past_list_empty)
    private View pastListEmptyView;

    /**
     * Each reason text is shown only after its list's loader has delivered at least once.
     */
    @InjectView(R.id.current_list_no_visits_reason)
    private TextView noCurrentVisitsReason;

    @InjectView(R.id.past_list_no_visits_reason)
    private TextView noPastVisitsReason;

    /**
     * Hidden, and a notification posted instead, when the logged-in user lacks visit access; see
     * onViewCreated.
     */
    @InjectView(R.id.outer_container)
    private LinearLayout outerContainer;

    // Footer in show more list view.
    private View mShowMore;

    // Logs the past adapter's count after each change; registered once.
    private DataSetObserver mPastCountObserver;

    /**
     * The adapters are created in onCreate, not with the view, so their items survive a view
     * rebuild and are re-applied in onViewCreated.
     */
    private JobsScheduleAdapter mPastAdapter;
    private JobsScheduleAdapter mCurrentAdapter;

    /**
     * These tab indices also serve as the positions passed to ScrollableHeader.onSnapToSelection
     * and as the value saved under "tab".
     */
    private static final int PAST_TAB_SELECTED = 1;
    private static final int CURRENT_TAB_SELECTED = 0;


    public static void setReloadListBecauseItEditedAJob() {
    }

    /**
     * The selected tab. onLoadFinished pushes data only into this tab's list, so it must be set
     * before tabSelected triggers a redelivery.
     */
    private int tab = 0;
    /**
     * A snapshot of the display preferences, taken in onAttach and refreshed in onPause. onResume
     * compares fresh values against it to decide whether to rebuild the view.
     */
    private boolean mCurrShowJobStatusOnSchedule = false;
    private boolean mCurrShowClientNameOnSchedule = false;
    private boolean mCurrShowStaffIconOnSchedule = false;

    /**
     * Set only when past data is delivered while the past tab is selected; tabSelected checks it
     * when switching to that tab.
     */
    private boolean isLoadedPastSchedule = false;
    /**
     * Both flags start true and are cleared on the first non-null delivery from the matching
     * loader. They drive the loading and reason views.
     */
    private boolean isLoadingCurrent = true;
    private boolean isLoadingPast = true;

    /**
     * Created in onViewCreated, and only when a context is available.
     */
    private JobListContract.JobListPresenterContract presenter = null;
    private FeatureToggleContract.FeatureTogglePresenterContract mFeaturePresenter = null;

    /**
     * Kept so that showInviteUsersDialog creates at most one invite dialog while this field is
     * set.
     */
    private InviteUsersDialogFragment inviteDialog = null;

    /**
     * Destroying before initLoader forces onCreateLoader to run again, so the query is rebuilt
     * with the current morning date and filter. initLoader alone would reuse the existing loaders.
     * Does nothing when the fragment is not attached.
     */
    private void deleteAndStartLoaders() {
        if (isAdded()) {
            getLoaderManager().destroyLoader(R.id.schedule_current_loader);
            getLoaderManager().destroyLoader(R.id.schedule_past_loader);
            initLoaderOnCreate();
        }
    }

    /**
     * restartLoader drops any loader with the same id and calls onCreateLoader again, so a changed
     * filter is applied even while a load is running.
     */
    private void forceRestartLoaders() {
        if(isAdded()) {
            getLoaderManager().restartLoader(R.id.schedule_current_loader, null, this);
            getLoaderManager().restartLoader(R.id.schedule_past_loader, null, this);
        }
    }

    /**
     * The handler runs onChange on the main thread, where the loader manager may be used. Any
     * change under a registered URI, descendants included, rebuilds both loaders.
     */
    private final ContentObserver visitChangedObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            JobsScheduleFragment.this.deleteAndStartLoaders();
        }
    };

    /**
     * Builds the query for either list. The where clauses act as a stack: the date clause, then
     * the user clauses, which or(conditions) folds into one group, then deleted = false, after
     * which and(3) joins those three. Example: with only "my visits" set, conditions is 2 and the
     * SQL reads date AND (user = -1 OR user = me) AND NOT deleted. The method is static and needs
     * only a context.
     */
    public static Loader<List<Visit>> onCreateLoaderStatic(Context context, int id) {
        AbstractCollectionLoader<Visit, Long> visitsLoader = new VisitsLoader(context);
        try {
            QueryBuilder<Visit, Long> qb = GeoopApplication.dbFactory.getVisitsRepository().queryBuilder();
            // A visit that starts before this instant and ends after it satisfies both date
            // conditions, so it appears in both lists.
            AbstractInstant morningDate = com.jalvatra.geoopmobee.utils.Utils.getTodayMorningDate();
            Where<Visit, Long> where = qb.where();
            // Current visits are sorted ascending by start time. Past visits are sorted
            // descending, so the most recent comes first.
            switch (id) {
                case R.id.schedule_current_loader:
                    where.gt("endTime", morningDate.toDate());
                    qb.orderBy("startTime", true);
                    break;
                case R.id.schedule_past_loader:
                    where.lt("startTime", morningDate.toDate());
                    qb.orderBy("startTime", false);
                    break;
                default:
                    // An unknown id is caught below and logged, and the loader is returned without
                    // a builder.
                    throw new Exception("error no id found");
            }

            where.eq("user", "-1");
            // Counts the user clauses pushed after the date clause, starting at 1 for the user =
            // "-1" clause. Every filter branch below must add one, or or(conditions) would fold
            // the wrong clauses together.
            int conditions = 1;

            JobsFilter filter = JobsFilter.getInstance();
            if (filter.isShowingMyVisits()) {
                where.eq("user", GeoopSession.getUserId());
                conditions += 1;
            }

            if (filter.isShowingEveryOneVisits()) {
                where.isNotNull("user");
                conditions += 1;
            }

            if (filter.isShowingUnassignedVisits()) {
                where.isNull("user");
                conditions += 1;
            }

            // Example: with "my visits" and "unassigned" set, conditions becomes 3, so the OR
            // group is user = "-1", user = me and user IS NULL.
            if (filter.isShowingVistsForUsersIds()) {
                where.in("user", JobsFilter.getInstance().getShowVisistForUsers());
                conditions += 1;
            }
            where.or(conditions);
            where.eq("deleted", Boolean.FALSE);
            where.and(3);

            qb.setWhere(where);

            visitsLoader.setBuilder(qb);

            // Only building the SQL string for the debug log is timed; the query itself runs
            // inside the loader.
            final long start = System.currentTimeMillis();
            String completeSQL = qb.prepareStatementString();
            final long end = System.currentTimeMillis();
            Ln.d("onCreateLoader (taken:" + (end - start) + ")--> completeSQL: %s",
                    completeSQL);
        } catch (Exception e) {
            // The loader is still returned after a failure, so the loader manager always receives
            // one.
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        return visitsLoader;
    }

    @Override
    public Loader<List<Visit>> onCreateLoader(int id, Bundle args) {
        return onCreateLoaderStatic(getActivity(), id);
    }

    /**
     * Records the first visible position and its child's top offset before swapping the items,
     * then restores them, so a reload keeps the scroll position. Example: row 12 shown 30px above
     * the top stays there after the swap. The adapter is updated even when the fragment is
     * detached, but views are touched only while it is added. Null lists are ignored.
     */
    private synchronized void scheduleLoaderStuff(List<Visit> jobs, ListView listView, JobsScheduleAdapter adapter, boolean isCurrentList, boolean displayLoading) {
        if (jobs != null) {
            int listViewIndex = 0;
            int listViewTop = 0;
            if (isAdded()) {
                setEmptyList(isCurrentList, jobs.size(), displayLoading);
                if (listView.getChildCount() > 0) {
                    listViewIndex = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    listViewTop = (v == null) ? 0 : v.getTop();
                }
            }
            adapter.swapItems(jobs);
            if (isAdded()) {
                listView.setSelectionFromTop(listViewIndex, listViewTop);
                // This runs after setEmptyList, so for the past list the footer ends up visible
                // only while the adapter has not yet asked for more pages.
                if (listView == mPastList) {
                    mShowMore.setVisibility(mPastAdapter.isAlreadyCalledMayHaveMorePages() ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Results for the unselected tab only clear that loader's loading flag. They are shown later,
     * when tabSelected calls initLoader and the existing loader redelivers its data. fillData runs
     * even for null results.
     */
    @Override
    public void onLoadFinished(Loader<List<Visit>> loader, List<Visit> jobs) {
        if (jobs != null) {
            switch (loader.getId()) {
                case R.id.schedule_current_loader:
                    isLoadingCurrent = false;
                    Ln.d("onLoadFinished --> R.id.schedule_current_loader");
                    if (tab == CURRENT_TAB_SELECTED) {
                        scheduleLoaderStuff(jobs, mCurrentList, mCurrentAdapter, true, false);
                    }
                    break;
                case R.id.schedule_past_loader:
                    isLoadingPast = false;
                    Ln.d("onLoadFinished --> R.id.schedule_past_loader");
                    if (tab == PAST_TAB_SELECTED) {
                        isLoadedPastSchedule = true;
                        scheduleLoaderStuff(jobs, mPastList, mPastAdapter, false, false);
                    }
                    break;
            }
        }
        fillData();
    }

    @Override
    public void onLoaderReset(Loader<List<Visit>> loader) {

    }

    /**
     * The row id is stored as "visit_id" before the visit is checked, so it is saved even when
     * nothing opens. The job screen is opened through an ACTION_VIEW intent with the job's content
     * URI; a visit with no job shows a message and stops.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Preferences.setLong("visit_id", getActivity(), id);
        Visit visit = (Visit) parent.getAdapter().getItem(position);
        if (visit == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (visit.getJob() != null) {
            intent.setData(DefaultContract.Job.buildUriForId(visit.getJob().getId()));
            intent.addCategory(UIUtil.getIntentCategory(getActivity()));
        } else {
            Utils.say("error job is null ");
            return;
        }
        startActivity(intent);
    }

    /**
     * Opens the map screen with a flag asking for today's visits.
     */
    private void showMap() {
        Intent intent = new Intent(getActivity(), GPMapActivity.class);
        intent.putExtra("SHOW_TODAYS_VISITS", true);
        startActivity(intent);
    }

    /**
     * Hides the footer and requests the past adapter's next page. A logging observer is registered
     * on the first call only, because the field stays set afterwards. Both lists are then re-run
     * through scheduleLoaderStuff with their current items to refresh their empty and loading
     * views; displayLoading is true only for an empty list.
     */
    private void showMore() {

        mShowMore.setVisibility(View.GONE);
        mPastAdapter.getNextPage();
        Ln.d("Continue search on server was clicked");
        Ln.d("Adapter old count:" + mPastAdapter.getCount());
        if (mPastCountObserver == null) {
            mPastCountObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    Ln.d("Adapter new count:" + mPastAdapter.getCount());
                }
            };
            mPastAdapter.registerDataSetObserver(mPastCountObserver);
        }

        {
            List<Visit> jobs = mCurrentAdapter.getItems();
            scheduleLoaderStuff(jobs, mCurrentList, mCurrentAdapter, true, mCurrentAdapter.getItems().size() > 0 ? false : true);
        }

        {
            List<Visit> jobs = mPastAdapter.getItems();
            scheduleLoaderStuff(jobs, mPastList, mPastAdapter, false, mPastAdapter.getItems().size() > 0 ? false : true);
        }

    }

    /**
     * Defaults: job status shown, client name hidden, staff icon taken from a boolean resource.
     * These seed the snapshot that onResume compares against.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setHasOptionsMenu(true);
        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        mCurrShowJobStatusOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
        mCurrShowClientNameOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
        mCurrShowStaffIconOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));
    }

    /**
     * The adapters are built before any loader can deliver, because onLoadFinished writes into
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mCurrentAdapter = new JobsScheduleAdapter(getActivity(), R.layout.jobs_schedule_row, new ArrayList<Visit>(), 1);
        mPastAdapter = new JobsScheduleAdapter(getActivity(), R.layout.jobs_schedule_row, new ArrayList<Visit>(), -1);

        initLoaderOnCreate();

    }

    /**
     * initLoader keeps an existing loader with the same id and redelivers its latest data once
     * started. It calls onCreateLoader only when no loader with that id exists.
     */
    public void initLoaderOnCreate() {
        getLoaderManager().initLoader(R.id.schedule_current_loader, null, this);
        getLoaderManager().initLoader(R.id.schedule_past_loader, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_schedule_fragment, menu);
    }

    /**
     * Returning true consumes the menu item; other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.sync:
                GeoopApplication.instance().requestImmediateBackgroundSync(true);
                Utils.say("Updating");
                return true;

            case R.id.map:
                showMap();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jobs_schedule_fragment, container, false);
        return view;
    }

    /**
     * The display flags are taken from the snapshot fields, and the past footer is added before
     * setAdapter. The items already held by the adapters are then re-applied, so a rebuilt view
     * shows the previous data and the right empty or loading state. Last, the content is shown or
     * hidden by the user's visit permission.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getContext()!=null) {
            presenter = new JobListPresenter(this);
            mFeaturePresenter = new FeatureTogglePresenter(this);
        }
        mCurrentList.setOnItemClickListener(this);
        mCurrentList.setOnTouchListener(this);

        mPastList.setOnItemClickListener(this);
        mPastList.setOnTouchListener(this);

        mCurrentTab.setOnClickListener(this);
        mPastTab.setOnClickListener(this);
        mFilter.setOnClickListener(this);

        mCurrentAdapter.setShowJobStatusOnSchedule(mCurrShowJobStatusOnSchedule);
        mCurrentAdapter.setShowClientNameOnSchedule(mCurrShowClientNameOnSchedule);
        mCurrentAdapter.setShowStaffIconOnSchedule(mCurrShowStaffIconOnSchedule);

        mCurrentList.setAdapter(mCurrentAdapter);
        mCurrentList.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.jobs_schedule_section, mCurrentList, false));


        mPastAdapter.setShowJobStatusOnSchedule(mCurrShowJobStatusOnSchedule);
        mPastAdapter.setShowClientNameOnSchedule(mCurrShowClientNameOnSchedule);
        mPastAdapter.setShowStaffIconOnSchedule(mCurrShowStaffIconOnSchedule);

        // The footer is added before setAdapter because older ListView versions only accept
        // footers before an adapter is set.
        View footerView = getLayoutInflater(null).inflate(R.layout.load_more_from_server, null);
        mShowMore = footerView.findViewById(R.id.continue_search);
        mShowMore.setOnClickListener(this);
        mPastList.addFooterView(footerView);
        View loadingView = getLayoutInflater(null).inflate(R.layout.loading_more, null);
        loadingView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mPastList.setLoadingView(loadingView);

        mPastList.setAdapter(mPastAdapter);
        mPastList.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.jobs_schedule_section, mPastList, false));



        fillData();

        Ln.d("onViewCreated");


        {
            List<Visit> jobs = mCurrentAdapter.getItems();
            scheduleLoaderStuff(jobs, mCurrentList, mCurrentAdapter, true, mCurrentAdapter.getItems().size() > 0 ? false : true);
        }

        {
            List<Visit> jobs = mPastAdapter.getItems();
            scheduleLoaderStuff(jobs, mPastList, mPastAdapter, false, mPastAdapter.getItems().size() > 0 ? false : true);
        }

        mPullToRefreshView.setOnRefreshListener(this);
        // Each link in the session chain is null-checked; any missing link counts as no access and
        // hides the whole content.
        if (GeoopSession.getInstance() != null && GeoopSession.getInstance().getLoggedUser() !=null && GeoopSession.getInstance().getLoggedUser().getPermissions() != null
                && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessVisits()) {
            outerContainer.setVisibility(View.VISIBLE);
        } else {
            outerContainer.setVisibility(View.GONE);
            GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
        }
    }

    /**
     * The presenter reports the outcome through successRefreshAllJobs or failedRefreshAllJobs.
     */
    @Override
    public void onRefresh() {
        presenter.refreshAllJobDetails();
    }

    /**
     * Restores the saved tab once the views exist and applies it through tabSelected, which also
     * starts the loaders.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;

        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("tab");
        }
        tabSelected(tab);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Guards against a null bundle before writing the tab index.
        if (outState == null)
            return;
        outState.putInt("tab", tab);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("JobScheduleFragment (Visits)", "Stopped");
    }

    @Override
    public void onStart() {
        super.onStart();

        getSherlockActivity().getSupportActionBar().setTitle("Schedule");

        EventLogger.INSTANCE.recordLifecycle("JobScheduleFragment (Visits)", "Started");
    }

    /**
     * The same observer is registered for all four URIs, so the single unregister call in onPause
     * removes every registration. When any display preference differs from the snapshot, detaching
     * takes the fragment out of the resumed state, so onPause refreshes the snapshot before attach
     * rebuilds the view and onViewCreated applies the new values.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Visit.CONTENT_URI, true, visitChangedObserver);
        getActivity().getContentResolver().registerContentObserver(com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Job.CONTENT_URI, true, visitChangedObserver);

        getActivity().getContentResolver().registerContentObserver(com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Client.CONTENT_URI, true, visitChangedObserver);
        getActivity().getContentResolver().registerContentObserver(com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Notification.CONTENT_URI, true, visitChangedObserver);

        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean showJobStatusOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
        boolean showClientNameOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
        boolean showStaffIconOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));

        if (mCurrShowJobStatusOnSchedule != showJobStatusOnSchedule ||
                mCurrShowClientNameOnSchedule != showClientNameOnSchedule ||
                mCurrShowStaffIconOnSchedule != showStaffIconOnSchedule) {
            // two transactions: AndroidX's fragment manager leaves a view alone when one
            // transaction both detaches and attaches its fragment
            getFragmentManager().beginTransaction().detach(this).commit();
            getFragmentManager().beginTransaction().attach(this).commit();

        }
        presenter.getStatuses(true);
        mFeaturePresenter.start();

    }

    /**
     * Refreshing the snapshot here means the next onResume compares against the values in force
     * when the fragment left the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(visitChangedObserver);
        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mCurrShowJobStatusOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
        mCurrShowClientNameOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
        mCurrShowStaffIconOnSchedule = prefs.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));

    }

    /**
     * The loaders go with the view, while the adapters keep their items for the next view; the
     * presenter is cleared too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getLoaderManager().destroyLoader(R.id.schedule_current_loader);
        getLoaderManager().destroyLoader(R.id.schedule_past_loader);

        if (presenter != null) {
            presenter.clear();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("schedule", "onDestroy");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("schedule", "onDetach");
    }

    /**
     * Snaps the header to the tab index, recolors both tabs and swaps which list is visible. The
     * method always ends with restartLoaders, which re-inits the existing loaders so their data is
     * redelivered to onLoadFinished, now matching the selected tab.
     */
    public void tabSelected(int tab) {
        mScrollHeader.onSnapToSelection(tab, 1000);

        switch (tab) {

            case PAST_TAB_SELECTED: {

                mPastTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                mPastTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));


                mCurrentTab.setBackgroundResource(0);
                mCurrentTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));

                mPastList.setVisibility(View.VISIBLE);
                mCurrentList.setVisibility(View.GONE);

                if (!isLoadedPastSchedule) {
                    restartLoaders();
                }

                break;
            }

            case CURRENT_TAB_SELECTED: {

                mCurrentTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                mCurrentTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));

                mPastTab.setBackgroundResource(0);
                mPastTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));

                // Change the view

                mPastList.setVisibility(View.GONE);
                mCurrentList.setVisibility(View.VISIBLE);

                break;
            }
        }
        restartLoaders();
    }

    /**
     * Uses initLoader, so existing loaders and their queries are kept. forceRestartLoaders and
     * deleteAndStartLoaders are the variants that rebuild the query.
     */
    public void restartLoaders() {
        if (isAdded()) {
            initLoaderOnCreate();
        }
    }

    /**
     * On zero items, the footer is hidden, the empty container is shown and the spinner follows
     * that list's loading flag. Example: an empty current list shows the spinner while
     * isLoadingCurrent is true; after an empty delivery, the spinner hides and the reason appears.
     * With items, the footer shows and the empty and loading views are hidden.
     */
    private synchronized void setEmptyList(boolean isCurrentList, int count, boolean displayLoading) {

        if (count == 0) {
            mShowMore.setVisibility(View.GONE);
            showHideEmptyContainer(isCurrentList, true);
            showHideLoadingView(isCurrentList, displayLoading);
        } else {
            mShowMore.setVisibility(View.VISIBLE);
            showHideEmptyContainer(isCurrentList, false);
            showHideLoadingView(isCurrentList, false);
        }
        showHideReasonView(isCurrentList, displayLoading);


    }

    /**
     * Depends only on the list's loading flag, not on the item count; the other list's reason is
     * always hidden.
     */
    private void showHideReasonView(boolean isCurrentList, boolean displayLoading) {

        if (isCurrentList) {
            noCurrentVisitsReason.setVisibility(isLoadingCurrent == false ? View.VISIBLE : View.GONE);
            noPastVisitsReason.setVisibility(View.GONE);
        } else {
            noPastVisitsReason.setVisibility(isLoadingPast == false ? View.VISIBLE : View.GONE);
            noCurrentVisitsReason.setVisibility(View.GONE);
        }
    }

    /**
     * The spinner follows the list's loading flag, and the other list's spinner is hidden.
     */
    private void showHideLoadingView(boolean isCurrentList, boolean displayLoading) {
        if (isCurrentList) {
            currentListLoading.setVisibility(isLoadingCurrent ? View.VISIBLE : View.GONE);
            pastListLoading.setVisibility(View.GONE);
        } else {
            pastListLoading.setVisibility(isLoadingPast ? View.VISIBLE : View.GONE);
            currentListLoading.setVisibility(View.GONE);
        }
    }

    /**
     * The other list's empty view is always hidden, so at most one empty view shows.
     */
    private void showHideEmptyContainer(boolean isCurrentList, boolean show) {
        if (isCurrentList) {
            currentListEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            pastListEmptyView.setVisibility(View.GONE);
        } else {
            pastListEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            currentListEmptyView.setVisibility(View.GONE);
        }
    }



    /**
     * The dialog reports changes back through onFilterChanged.
     */
    private void showScheduleFilter() {
        JobScheduleFilterDialog dialog = new JobScheduleFilterDialog();
        dialog.setOnFilterChangedListener(this);
        DialogUtils.destroyAndShow(getFragmentManager(), dialog);
    }

    /**
     * The tab field is set before tabSelected so that redelivered loader data lands in the new
     * tab. Any open pull-to-refresh is closed first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter:
                showScheduleFilter();
                break;
            case R.id.current_tab:
                tab = CURRENT_TAB_SELECTED;

                mPullToRefreshView.close();
                tabSelected(CURRENT_TAB_SELECTED);
                break;
            case R.id.past_tab:
                tab = PAST_TAB_SELECTED;
                mPullToRefreshView.close();
                tabSelected(PAST_TAB_SELECTED);
                break;
            case R.id.continue_search: {
                showMore();
                break;
            }
        }
    }

    /**
     * Builds the header label in the same order as the query's user clauses, joined by " + ", with
     * "None" passed for the case where no part is set. Example: "my" plus "unassigned" gives
     * "Showing: " followed by those two labels. Failures, such as getString on a detached
     * fragment, are logged.
     */
    @Override
    public void fillData() {
        try {
            JobsFilter filter = JobsFilter.getInstance();
            ArrayList<String> parts = new ArrayList<String>();
            if (filter.isShowingMyVisits())
                parts.add(getString(R.string.job_my));

            if (filter.isShowingEveryOneVisits())
                parts.add(getString(R.string.job_everyone));

            if (filter.isShowingUnassignedVisits())
                parts.add(getString(R.string.job_unassigned));

            if (filter.isShowingVistsForUsersIds())
                parts.add("Others");

            String showing = com.jalvatra.geoopmobee.utils.Utils.join(parts, " + ", "None");
            scheduleCurrentFilter.setText("Showing: " + showing);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * A forced restart is needed here because initLoader would keep the query built with the old
     * filter.
     */
    @Override
    public void onFilterChanged() {
        forceRestartLoaders();
    }

    /**
     * On ACTION_DOWN, the list is at the top only when the first position is 0 and the first
     * child's top is 0. Otherwise pull-to-refresh is asked not to intercept this gesture, so the
     * drag scrolls the list. Example: first visible position 3 means not at top. Returning false
     * lets the list handle the touch as usual.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ListView listView = (ListView) view;
            View topView = listView.getChildAt(0);
            boolean isOnTop = (listView.getFirstVisiblePosition() == 0)
                    && (topView != null) && (topView.getTop() == 0);

            if (!isOnTop) {
                mPullToRefreshView.requestSingleDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

    /**
     * Called by the presenter after statuses load; the loaders are re-inited.
     */
    @Override
    public void loadStatuses() {
        restartLoaders();
    }

    /**
     * The completion message names the selected tab, then the loaders are re-inited.
     */
    @Override
    public void successRefreshAllJobs() {
        if (tab == PAST_TAB_SELECTED) {
            mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_done), getString(R.string.past_schedule_refreshed), 3000);

        } else {
            mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_done), getString(R.string.current_schedule_refreshed), 3000);
        }
        restartLoaders();
    }

    /**
     * Shows an alert icon with an error message, then re-inits the loaders.
     */
    @Override
    public void failedRefreshAllJobs() {
        mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_alert), "Error in refreshing schedules", 3000);
        restartLoaders();
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void initLoaders() {

    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Shown only while attached and only when no invite dialog has been created.
     */
    @Override
    public void showInviteUsersDialog() {
        if (isAdded() && inviteDialog == null) {
            inviteDialog = InviteUsersDialogFragment.newInstance();
            inviteDialog.setInviteUserDialogListener(this);
            DialogUtils.hideAndShow(getParentFragmentManager(), inviteDialog);
        }
    }

    /**
     * Presents the presenter's message as an API error notification.
     */
    @Override
    public void showMessage(@Nullable String message) {
        GopNotificationManager.displayNotification(InfoNotificationUtils.apiNotificationError(message, null));
    }

    /**
     * Both dialog callbacks are forwarded unchanged to the feature-toggle presenter.
     */
    @Override
    public void onTryItNowClicked() {
        mFeaturePresenter.onTryNowClicked();
    }

    @Override
    public void onDoNotShowAgainChecked() {
        mFeaturePresenter.onDoNotShowAgainChecked();
    }
}
