/*
 * Collection loader over the recent jobs repository; it declares no loader id constant and
 * overrides only getRepository, leaving query building to the collection loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.RecentJob;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class RecentJobsLoader extends AbstractCollectionLoader<RecentJob, Long>
{
    public RecentJobsLoader(Context context)
    {
        super(context);
    }

    @Override
    public Dao<RecentJob, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getRecentJobsRepository();
    }
}
