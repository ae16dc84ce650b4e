/*
 * Loads a single job by id, handing the given id and the jobs repository from getRepository to the
 * item loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class JobLoader extends AbstractItemLoader<Job, Long>
{
    public JobLoader(final Context context, final Long id)
    {
        super(context, id);
    }

    @Override
    public Dao<Job, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getJobsRepository();
    }
}
