/*
 * Collection loader over the visits repository, the same one VisitLoader uses for single visits;
 * it overrides only getRepository, leaving query building to the collection loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class VisitsLoader extends AbstractCollectionLoader<Visit, Long>
{
    public static final int LOADER_ID = 324506182;

    public VisitsLoader(Context context)
    {
        super(context);
    }

    @Override
    public Dao<Visit, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getVisitsRepository();
    }
}
