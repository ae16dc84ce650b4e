package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

import timber.log.Timber;

/**
 * Loads a list of T from an ORMLite DAO on a background thread. Subclasses supply the DAO and may
 * preset the query builder before the first load.
 */
public abstract class AbstractCollectionLoader<T, I> extends AsyncTaskLoader<List<T>> {


    public QueryBuilder<T, I> builder;
    public List<T>            data;
    private Long offset;
    /**
     * Page size used only when an offset is set.
     */
    private static final Long LIMIT = 15l;

    public AbstractCollectionLoader(Context context) {
        super(context);
    }

    public abstract Dao<T,I> getRepository() throws SQLException;

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            // An async queryForAll just completed coming in. We don't care about
            // the results since we were reset.
            if (data != null) {
                releaseResources(data);
                return;
            }
        }
        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List<T> oldData = this.data;
        this.data = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }
        if (oldData != null && oldData != data) {
            releaseResources(data);
        }
    }

    @Override
    public List<T> loadInBackground() {
        try {
            // The builder is created once and reused, so any where or order set on it stays in
            // force for every later load.
            builder = getBuilder();
            // Offset counts pages, not rows: offset 2 skips 2 * 15 = 30 rows and returns at most
            // 15. A null offset loads the whole result unpaged.
            if (offset != null) {
                builder.offset(offset * LIMIT);
                builder.limit(LIMIT);
            }

            long start = System.currentTimeMillis();
            Ln.d("Query started at: " + start);
            data = builder.query();
            Ln.d("Query took:"+ (System.currentTimeMillis() - start)+" class:"+getClass().getSimpleName());
            return data;
        } catch (SQLException e) {
            Ln.e(e);
            // On a SQL failure the client receives null rather than an empty list.
            return null;
        }
    }

    @Override
    public void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // Cached data is delivered first, then a fresh load runs only if the content changed or
        // nothing is cached yet.
        if (takeContentChanged() || data == null) {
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
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any running load before the cached list is dropped.
        onStopLoading();
        // At this point we can release the resources associated with 'data'
        // if needed.
        if (data != null) {
            releaseResources(data);
            data = null;
        }
    }

    @Override
    public void onCanceled(List<T> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    private void releaseResources(List<T> timelineRepositories) {

    }

    /**
     * Creates the builder from the repository on first use; a builder preset by a subclass or
     * setter is kept.
     */
    public QueryBuilder<T, I> getBuilder() throws SQLException {
        if (builder == null) {
            builder = getRepository().queryBuilder();
        }
        return builder;
    }

    public void setBuilder(QueryBuilder<T, I> builder) {
        this.builder = builder;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }
}
