/*
 * Shows a single-panel list of jobs, optionally narrowed to one customer or to the jobs one user
 * has visits on. onCreateLoader builds an ORMLite query from mCustomerId and mUserId and hands it
 * to a JobsLoader. onLoadFinished then fills a JobsAdapter or shows an empty-state message. While
 * the fragment is resumed, a ContentObserver on the client and user content URIs reloads the list,
 * and setCustomerId and setUserId change the filter and reload at any time. Tapping a row opens
 * that job through an ACTION_VIEW intent.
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

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.JobsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.job.adapter.JobsAdapter;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.utils.UIUtil;

import java.sql.SQLException;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * This is a one-panel list of the jobs.
 */
public class JobsListFragmentSingle extends
        RoboSherlockFragment
        implements LoaderManager.LoaderCallbacks<List<Job>>, AdapterView.OnItemClickListener {

    /**
     * Filter ids where -1 means no filter. A customer id above -1 takes precedence over the user
     * id in onCreateLoader.
     */
    private long mCustomerId = -1;
    private long mUserId = -1;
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
    private boolean mFromCustomer;
    private boolean mFromUser;
    /**
     * The handler uses the main looper, so reloads start on the UI thread. The isAdded check drops
     * changes that arrive after the fragment has left its activity.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                restartLoader();
            }
        }
    };

    /**
     * Creates the loader on the first call. On later calls, such as each onResume, it asks the
     * existing loader to reload instead of creating a second one.
     */
    private void initLoader() {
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

    /**
     * Both ids go into the arguments, which onCreate reads back. Only positive ids set the
     * from-user and from-customer flags, so an id of 0 still filters the list but leaves its flag
     * false.
     */
    public static JobsListFragmentSingle newInstance(long customerId, long userId) {
        Bundle args = new Bundle();
        args.putLong("customer_id", customerId);
        args.putLong("user_id", userId);
        JobsListFragmentSingle f = new JobsListFragmentSingle();
        f.setArguments(args);
        if (userId > 0) {
            f.setFromUser(true);
        }
        if (customerId > 0) {
            f.setFromCustomer(true);
        }
        return f;
    }

    /**
     * Called after the filter changes. When no loader is found, a new one is started, which
     * rebuilds the query in onCreateLoader from the current ids.
     */
    private void restartLoader() {
        if (!isAdded()) {
            return;
        }
        Loader<Object> loader = getLoaderManager().getLoader(getId());
        if (loader == null) {
            getLoaderManager().restartLoader(-2123025100, null, this);
        } else {
            loader.onContentChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built at attach time so it already exists when onCreateLoader checks isEmpty and when
        // onViewCreated binds it to the list.
        mAdapter = new JobsAdapter(activity, getLoaderManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCustomerId = args.getLong("customer_id", -1);
            mUserId = args.getLong("user_id", -1);
        }
        // Saved state overrides the arguments, so an id set later through setCustomerId or
        // setUserId survives recreation. For example, after setCustomerId(7) the restored customer
        // id is 7, not the one given to newInstance.
        if (savedInstanceState != null) {
            mCustomerId = savedInstanceState.getLong("customer_id", -1);
            mUserId = savedInstanceState.getLong("user_id", -1);
            mFromCustomer = savedInstanceState.getBoolean("from_customer");
            mFromUser = savedInstanceState.getBoolean("from_user");
        }
    }

    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // The spinner appears only while nothing is listed, so a reload keeps the current rows on
        // screen. The null check covers a loader created before the view is injected.
        if (mAdapter.isEmpty()) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
                noJobs.setVisibility(View.GONE);
            }

        }
        JobsLoader jobsLoader = new JobsLoader(getActivity());
        try {
            QueryBuilder<Job, Long> qb = GeoopApplication.dbFactory.getJobsRepository().queryBuilder();
            // Any id above -1 filters, including 0. The id is compared as a string, e.g. 42
            // becomes "42". A user's jobs are those with one of the user's visits.
            if (mCustomerId > -1) {
                qb.where().eq("customerid", String.valueOf(mCustomerId));
            } else if (mUserId > -1) {
                // Only visits not marked deleted count. The selected job column feeds the IN
                // clause on job ids.
                QueryBuilder<Visit, Long> visits = GeoopApplication.dbFactory.getVisitsRepository().queryBuilder();
                visits.selectColumns("job").where().eq("user", mUserId).and().eq("deleted", false);
                qb.where().in("id", visits);
            }
            jobsLoader.setBuilder(qb);
        } catch (SQLException e) {
            Ln.e(e);
        }
        return jobsLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.job_list_fragment_single, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // A position without a job yields null, and the click is then ignored.
        Job job = mAdapter.getItem(position);
        if (job == null) {
            return;
        }
        long jobId = job.getId();
        mAdapter.setSelectedJobId(jobId);
        JobsAdapter.ViewHolder holder = (JobsAdapter.ViewHolder) view.getTag();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DefaultContract.Job.buildUriForId(jobId));
        // The job id extra is read from the row's view holder, while the data URI uses the adapter
        // item's id. The current customer filter is passed as well, and it is -1 when there is
        // none.
        i.putExtra("job_id", holder.jobId);
        i.putExtra("customer_id", mCustomerId);
        i.addCategory(UIUtil.getIntentCategory(getActivity()));
        startActivity(i);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no reload is triggered while the fragment is
        // paused.
        getActivity().getContentResolver().unregisterContentObserver(observer);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is started before the observers are registered. Both URIs are watched with
        // descendants, so changes to URIs below them also trigger a reload.
        initLoader();
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Client.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(DefaultContract.User.CONTENT_URI, true, observer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("customer_id", mCustomerId);
        outState.putLong("user_id", mUserId);
        outState.putBoolean("from_customer", mFromCustomer);
        outState.putBoolean("from_user", mFromUser);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The filter view is always hidden in this fragment.
        filter.setVisibility(View.GONE);
    }

    /**
     * Clears the user id so only the customer filter remains, including in saved state, and then
     * reloads.
     */
    public void setCustomerId(long customerId) {
        mUserId = -1;
        mCustomerId = customerId;
        restartLoader();
    }

    public void setFromCustomer(boolean c) {
        mFromCustomer = c;
    }

    public void setFromUser(boolean u) {
        mFromUser = u;
    }

    /**
     * Clearing the customer id is what lets the user filter apply. If mCustomerId were still 7,
     * onCreateLoader would keep filtering by customer.
     */
    public void setUserId(long userId) {

        mCustomerId = -1;
        mUserId = userId;
        restartLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        // A load that finishes while the injected views are absent is dropped.
        if (mListView == null) {
            return;
        }
        if (data.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mListEmpty.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
            mAdapter.clear();
            mAdapter.addAll(data);
            mAdapter.notifyDataSetChanged();
            // Fast scroll is turned on only above 20 rows, so 21 jobs enable it and 20 disable it.
            if (data.size() > 20) {
                mListView.setFastScrollEnabled(true);
            } else {
                mListView.setFastScrollEnabled(false);
            }
        } else {

            mListView.setVisibility(View.GONE);
            mListEmpty.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            noJobs.setVisibility(View.VISIBLE);
            // Inside MainActivity the generic message is shown. Elsewhere, a customer id above 0
            // gets the customer message, and any other value, including 0 or -1, gets the filter
            // message.
            if (getActivity() instanceof MainActivity) {
                noJobs.setText(R.string.me_no_jobs);
            } else {
                if (mCustomerId > 0) {
                    noJobs.setText(R.string.customer_no_jobs);
                } else {
                    noJobs.setText(R.string.me_no_jobs_for_filer);
                }
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> arg0) {
    }

}
