/*
 * Collection loader over the statuses repository that overrides only getRepository, so query
 * building stays with the collection loader base; the model type is written with its full package
 * name.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class StatusesLoader extends AbstractCollectionLoader<com.jalvatra.geoopmobee.api.v2.models.Status, Long>
{
    public static final int kLoaderId = 305210161;

    public StatusesLoader(Context context)
    {
        super(context);
    }

    @Override
    public Dao<com.jalvatra.geoopmobee.api.v2.models.Status, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getStatusesRepository();
    }
}
