/*
 * Collection loader over the jobs repository; it overrides only getRepository, so building the
 * query is left to the collection loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class JobsLoader extends AbstractCollectionLoader<Job, Long>
{
    public static final int LOADER_ID = -2123025100;

    public JobsLoader(Context context)
    {
        super(context);
    }

    @Override
    public Dao<Job, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getJobsRepository();
    }
}
