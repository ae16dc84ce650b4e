/*
 * Loads a single row by its id on a background thread and caches it, so a restarted loader
 * redelivers the cached row without querying again until it is reset. Subclasses supply only the
 * repository, through getRepository.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import roboguice.util.Ln;

public abstract class AbstractItemLoader<T, I> extends AsyncTaskLoader<T> {

    private I mItemId;
    private T data;
    private boolean dataIsReady;

    public AbstractItemLoader(Context context, I itemId) {
        super(context);
        mItemId = itemId;
    }

    @Override
    public T loadInBackground() {
        try {
            // dataIsReady is set only after queryForId returns, so an SQLException leaves it false
            // and the next start retries; a missing row caches null and is redelivered as null.
            data = getRepository().queryForId(mItemId);
            dataIsReady = true;
            return data;
        } catch (SQLException e) {
            Ln.e(e);
        }
        return null;
    }

    @Override
    public void onReset() {
        super.onReset();
        data = null;
        dataIsReady = false;
    }

    @Override
    public void onStartLoading() {
        if (dataIsReady) {
            deliverResult(data);
        } else {
            try {
               forceLoad();
            } catch (Exception e) {
                Ln.e(e);
            }
        }
    }

    public abstract Dao<T, I> getRepository() throws SQLException;
}
