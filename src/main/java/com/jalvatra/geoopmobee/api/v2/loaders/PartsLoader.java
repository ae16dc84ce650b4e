/*
 * Loads parts from the parts repository; with a search string it matches item code or description
 * and sorts by item code, and without one it lists every part sorted by description.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class PartsLoader extends AbstractCollectionLoader<Part, Long>
{
    public static int LOADER_ID = -1826605279;

    private final String _search;

    public PartsLoader(Context context, final String search)
    {
        super(context);

        _search = search;
    }

    @Override
    public QueryBuilder<Part, Long> getBuilder() throws SQLException
    {
        if (builder == null)
            builder = getRepository().queryBuilder();

        // Null and empty search both take the unfiltered branch.
        if (!TextUtils.isEmpty(_search))
        {
            String likeStmt = "%" + _search + "%";

            // Either column may match, e.g. "%valve%" finds a part whose item code or description
            // contains valve.
            builder.where().like("item_code", likeStmt).or().like("description", likeStmt);

            builder.orderBy("item_code", true);
        }
        else
        {
            builder.orderBy("description", true);
        }

        return builder;
    }

    @Override
    public Dao<Part, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getPartRepository();
    }
}
