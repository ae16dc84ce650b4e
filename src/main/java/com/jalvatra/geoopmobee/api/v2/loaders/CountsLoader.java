/*
 * Computes five record counts in one background pass and returns them in a map keyed by localized
 * string resources: the user's jobs, notifications with sync_status 0, non-deleted visits, active
 * jobs and recently viewed jobs. Each count runs in its own method that catches its own failure
 * and then yields 0, so one failing query does not stop the others. The last map is cached,
 * redelivered on start, and reloaded when content changed or nothing is cached.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.sql.SQLException;
import java.util.HashMap;

import roboguice.util.Ln;

import timber.log.Timber;

public class CountsLoader extends AsyncTaskLoader<HashMap<String, Long>> {

    public static final int LOADER_ID = 691610497;
    private HashMap<String, Long> _items;

    public CountsLoader(Context context) {
        super(context);
    }

    /**
     * Counts non-deleted jobs joined with non-deleted visits of the current session user;
     * COUNT(DISTINCT jobs.id) keeps a job with several such visits from being counted more than
     * once.
     */
    private long getMyJobsCount() {
        long myJobsCount = 0L;

        try {
            Dao jobsRepository = GeoopApplication.dbFactory.getJobsRepository();
            Dao<Visit, Long> visitsRepository = GeoopApplication.dbFactory.getVisitsRepository();

            QueryBuilder jobsQueryBuilder = jobsRepository.queryBuilder();
            QueryBuilder<Visit, Long> visitsQueryBuilder = visitsRepository.queryBuilder();

            // ColumnArg compares the visit's job column with the jobs table's id column instead of
            // with a literal value, tying each joined visit to its job.
            visitsQueryBuilder
                    .where()
                    .eq("job", new ColumnArg("jobs", "id"))
                    .and()
                    .eq("user", GeoopSession.getUserId())
                    .and()
                    .eq("deleted", false);

            jobsQueryBuilder
                    .where()
                    .eq("deleted", false);

            jobsQueryBuilder.leftJoin(visitsQueryBuilder);

            jobsQueryBuilder.selectRaw("COUNT(DISTINCT jobs.id)");
            // The select list is replaced by the raw COUNT expression, so the prepared statement
            // returns a single value that queryRawValue reads as a long.
            myJobsCount = jobsRepository.queryRawValue(jobsQueryBuilder.prepareStatementString());

        } catch (SQLException e) {
            Ln.e(e);
        }

        return myJobsCount;
    }

    private long getRecentJobsCount() {
        long recentJobsCount = 0L;

        try {
            // countOf runs over the whole table with no filter.
            recentJobsCount = GeoopApplication.dbFactory.getRecentJobsRepository().countOf();
        } catch (SQLException e) {
            Ln.e(e);
        }

        return recentJobsCount;
    }

    private long getNewNotificationsCount() {
        long newNotificationsCount = 0l;
        try {
            Dao<Notification, Long> nr = GeoopApplication.dbFactory.getNotificationsRepository();
            QueryBuilder<Notification, Long> queryBuilder = nr.queryBuilder();
            // Only notifications whose sync_status is 0 are counted.
            queryBuilder.where().eq("sync_status", 0);
            newNotificationsCount = queryBuilder.countOf();
        } catch (SQLException e) {
            Ln.e(e);
        }
        return newNotificationsCount;
    }


    private long getVisitsCount() {

        long visitsCount = 0L;
        try {
            Dao<Visit, Long> visitsDao = GeoopApplication.dbFactory.getVisitsRepository();
            QueryBuilder<Visit, Long> queryVisitBuilder = visitsDao.queryBuilder();
            queryVisitBuilder
                    .where()
                    .eq("deleted", false);
            visitsCount = queryVisitBuilder.countOf();

        } catch (SQLException e) {
            Ln.e(e);
        }
        return visitsCount;
    }

    /**
     * Counts non-deleted jobs joined to statuses that share the job's status_label_id and whose
     * status_type is not 5; unlike the other counts, any Exception is caught here, not only
     * SQLException.
     */
    private long getActiveJobsCount() {

        long activeJobsCount = 0L;
        try {
            Dao jobsRepository = GeoopApplication.dbFactory.getJobsRepository();
            Dao statueRepository = GeoopApplication.dbFactory.getStatusesRepository();

            QueryBuilder jobsQueryBuilder = jobsRepository.queryBuilder();
            QueryBuilder statusQueryBuilder = statueRepository.queryBuilder();

            statusQueryBuilder
                    .where()
                    .not()
                    .eq("status_type", 5)
                    .and()
                    .eq("status_label_id", new ColumnArg("jobs", "status_label_id"));

            jobsQueryBuilder
                    .where()
                    .eq("deleted", false);

            jobsQueryBuilder
                    .leftJoin(statusQueryBuilder);

            activeJobsCount = jobsQueryBuilder.countOf();

        } catch (Exception e) {
            Ln.e(e);
        }
        return activeJobsCount;
    }

    @Override
    public void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // onStopLoading here only cancels the load task, so calling it after the reset abandons
        // any load still running.
        onStopLoading();
        // At this point we can release the resources associated with 'data'
        // if needed.
        if (_items != null) {
            onReleaseResources(_items);
            _items = null;
        }
    }

    @Override
    public void onStartLoading() {
        if (_items != null) {
            // A cached map is handed out at once; a fresh load still runs when content changed
            // since the last load or when nothing is cached yet.
            deliverResult(_items);
        }
        if (takeContentChanged() || _items == null) {
            try {
                forceLoad();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    public void onReleaseResources(HashMap<String, Long> items) {
        // For a simple HashMap there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * Stores the new map as the cache and passes it to the client only while the loader is
     * started; the previous map then goes to onReleaseResources, which does nothing, so these
     * calls only mark where cached data is dropped.
     */
    @Override
    public void deliverResult(HashMap<String, Long> items) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (items != null) {
                onReleaseResources(items);
            }
        }
        HashMap<String, Long> oldItems = _items;
        _items = items;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(items);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldItems != null) {
            onReleaseResources(oldItems);
        }
    }

    @Override
    public HashMap<String, Long> loadInBackground() {
        // An anonymous HashMap subclass fills itself in an instance initializer; keys come from
        // string resources, so if two resources resolve to the same text the later put overwrites
        // the earlier count.
        return new HashMap<String, Long>() {{
            put(
                    CountsLoader.this.getContext().getResources().getString(R.string.people_me),
                    CountsLoader.this.getMyJobsCount()
            );
            put(
                    CountsLoader.this.getContext().getResources().getString(R.string.notifications_prefs),
                    CountsLoader.this.getNewNotificationsCount()
            );
            put(
                    CountsLoader.this.getContext().getResources().getString(R.string.schedule_menu_title),
                    CountsLoader.this.getVisitsCount()
            );
            put(
                    CountsLoader.this.getContext().getResources().getString(R.string.jobs_menu_title),
                    CountsLoader.this.getActiveJobsCount()
            );
            put(
                    CountsLoader.this.getContext().getResources().getString(R.string.recently_viewed_menu_title),
                    CountsLoader.this.getRecentJobsCount()
            );
        }};
    }

    @Override
    public void onCanceled(HashMap<String, Long> items) {
        super.onCanceled(items);
        onReleaseResources(items);
    }

    @Override
    public HashMap<String, Long> onLoadInBackground() {
        return super.onLoadInBackground();
    }
}
