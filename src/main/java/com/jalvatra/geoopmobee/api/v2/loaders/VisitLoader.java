/*
 * Loads a single visit through the item loader base using the visits repository.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class VisitLoader extends AbstractItemLoader<Visit, Long>
{
    /**
     * Whatever value is given here is handed to the base as the item id.
     */
    public VisitLoader(Context context, Long jobId)
    {
        super(context, jobId);
    }


    @Override
    public Dao<Visit, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getVisitsRepository();
    }
}
