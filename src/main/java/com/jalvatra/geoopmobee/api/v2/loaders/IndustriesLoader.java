/*
 * Loads industries from the local industry repository, sorted by industry name ascending and
 * optionally narrowed to names containing a search string. The one-argument constructor passes a
 * null search, so getBuilder then adds no filter.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.models.Industry;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class IndustriesLoader extends AbstractCollectionLoader<Industry, Long>
{
    public static int LOADER_ID = -1825294559;

    /**
     * Search text fixed at construction; null or empty means every industry is returned.
     */
    private String _search;

    public IndustriesLoader(Context context)
    {
        this(context, null);
    }

    public IndustriesLoader(Context context, final String search)
    {
        super(context);

        _search = search;
    }

    @Override
    public QueryBuilder<Industry, Long> getBuilder() throws SQLException
    {
        if (builder == null)
            builder = getRepository().queryBuilder();

        builder.orderBy("industry_name", true);

        if (!TextUtils.isEmpty(_search))
        {
            // The % wildcards make the LIKE a substring match, e.g. search "plumb" becomes
            // "%plumb%", which matches any industry name containing plumb.
            String likeStmt = "%" + _search + "%";

            builder.where().like("industry_name", likeStmt);
        }

        return builder;
    }

    @Override
    public Dao<Industry, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getIndustryRepository();
    }
}
