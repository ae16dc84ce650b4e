/*
 * Lists the jobs the user has viewed recently, newest first. onCreateLoader gives a
 * RecentJobsLoader a query over RecentJob rows, and onLoadFinished unwraps each row into its Job
 * for a JobsAdapter. A ContentObserver on the client and user content URIs, registered between
 * onResume and onPause, reloads the list. Tapping a row records an interaction through EventLogger
 * and opens the job through the host BaseActivity. onStart and onStop log lifecycle events, and
 * onStart also sets the action bar title.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.RecentJobsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.RecentJob;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.job.adapter.JobsAdapter;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Fragment used for displaying the recently accessed jobs.
 */
public class JobsRecentFragment extends GpFragment implements
        LoaderManager.LoaderCallbacks<List<RecentJob>>, AdapterView.OnItemClickListener {

    private JobsAdapter mAdapter;

    @InjectView(R.id.list)
    private ListView mListView;
    @InjectView(android.R.id.empty)
    private View mListEmpty;
    @InjectView(R.id.filter)
    private View filter;
    @InjectView(R.id.loading_container)
    private View loadingProgress;
    @InjectView(R.id.no_jobs_reason)
    private TextView noJobs;
    /**
     * The handler uses the main looper, so reloads start on the UI thread. The isAdded check drops
     * changes that arrive after the fragment is detached.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                restartLoaders();
            }
        }

    };

    /**
     * Both ids are stored as arguments, but the recent-jobs query does not filter by them.
     */
    public static JobsRecentFragment newInstance(long customerId, int userId) {
        Bundle args = new Bundle();
        args.putLong("customer_id", customerId);
        args.putLong("user_id", userId);
        JobsRecentFragment f = new JobsRecentFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * If a loader with the fixed id exists, it is asked to reload; otherwise a new one is started.
     * The only caller is the observer, which checks isAdded first, since the loader manager needs
     * an attached fragment.
     */
    private void restartLoaders() {
        Loader<Object> loader = getLoaderManager().getLoader(-2123025100);
        if (loader == null) {
            getLoaderManager().restartLoader(-2123025100, null, this);
        } else {
            loader.onContentChanged();
        }
    }

    @Override
    public void fillData() {
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Uses the same create-or-reload logic as restartLoaders, but through initLoader and with its
     * own isAdded guard.
     */
    @Override
    public void initLoaders() {
        if (!isAdded()) {
            return;
        }
        Loader<Object> loader = getLoaderManager().getLoader(-2123025100);
        if (loader == null) {
            getLoaderManager().initLoader(-2123025100, null, this);
        } else {
            loader.onContentChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created at attach time so onCreateLoader's isEmpty check and onViewCreated's binding
        // both find it.
        mAdapter = new JobsAdapter(activity, getLoaderManager());
    }

    @Override
    public Loader<List<RecentJob>> onCreateLoader(int id, Bundle args) {
        // The spinner appears only while the list is empty, so a reload keeps the current rows
        // visible.
        if (mAdapter.isEmpty()) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
                noJobs.setVisibility(View.GONE);
            }
        }
        RecentJobsLoader loader = new RecentJobsLoader(getActivity());
        try {
            QueryBuilder<RecentJob, Long> qb = GeoopApplication.dbFactory.getRecentJobsRepository().queryBuilder();
            // Passing false sorts descending, so the most recently viewed job comes first.
            qb.orderBy("timestamp", false);
            loader.setBuilder(qb);
        } catch (SQLException e) {
            Ln.e(e);
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.jobs_list_fragment, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The interaction started here is ended on both the early-return path and the normal path,
        // so it is always closed.
        String selectJobName = EventLogger.INSTANCE.interaction("JobSelected");
        // The stored visit id is reset to -1 on every click, even when the click is then ignored.
        Preferences.setLong("visit_id", getActivity(), -1);
        Job job = mAdapter.getItem(position);
        if (job == null) {
            EventLogger.INSTANCE.endInteraction(selectJobName);
            return;
        }
        long jobId = job.getId();
        mAdapter.setSelectedJobId(jobId);
        // The intent carries only the job URI and a category. The host activity, which must be a
        // BaseActivity, decides how to open it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DefaultContract.Job.buildUriForId(jobId));
        i.addCategory(UIUtil.getIntentCategory(getActivity()));
        ((BaseActivity) getActivity()).openActivityOrFragment(i);
        EventLogger.INSTANCE.endInteraction(selectJobName);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both URIs are watched with descendants, so changes to URIs below them also trigger a
        // reload.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Client.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(DefaultContract.User.CONTENT_URI, true, observer);
    }

    @Override
    public void onStart() {
        super.onStart();
        getSherlockActivity().getSupportActionBar().setTitle("Recently Viewed");
        EventLogger.INSTANCE.recordLifecycle("JobRecentFragment (Recent Jobs)", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("JobRecentFragment (Recent Jobs)", "Stopped");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        filter.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<List<RecentJob>> arg0, List<RecentJob> data) {
        // Results that arrive after the fragment is detached are ignored.
        if (isAdded()) {
            if (data.size() > 0) {
                ArrayList<Job> jobs = new ArrayList<Job>();
                // Recent rows whose job is null are skipped, so 5 recent rows with one missing job
                // list 4 jobs.
                for (RecentJob dao : data) {
                    if (dao.getJob() != null) {
                        jobs.add(dao.getJob());
                    }
                }
                mListView.setVisibility(View.VISIBLE);
                mListEmpty.setVisibility(View.GONE);
                mAdapter.clear();
                mAdapter.addAll(jobs);
                mAdapter.notifyDataSetChanged();
                // The threshold counts recent rows, not listed jobs. For example, 21 rows enable
                // fast scroll even when only 19 of them have a job.
                if (data.size() > 20) {
                    mListView.setFastScrollEnabled(true);
                } else {
                    mListView.setFastScrollEnabled(false);
                }
            } else {
                // In the empty case the no-jobs text is shown as the layout sets it, since no
                // message is chosen here.
                mListView.setVisibility(View.GONE);
                mListEmpty.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                noJobs.setVisibility(View.VISIBLE);

            }
            fillData();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<RecentJob>> arg0) {

    }
}
