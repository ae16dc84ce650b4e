/*
 * Loads tasks ordered by description, limited to tasks whose customer is null, 0, or one of the
 * two given client ids, and optionally narrowed by a search over the default and task
 * descriptions.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class TasksLoader extends AbstractCollectionLoader<Task, Long>
{
    public static int LOADER_ID = 928219681;

    private final String _search;
    /**
     * Both ids are compared with the customer column; passing 0 or the same id twice only repeats
     * a condition already present.
     */
    private final long _clientId, _billingClientId;

    public TasksLoader(Context context, long clientId, long billingClientId, final String search)
    {
        super(context);
        _clientId = clientId;
        _billingClientId = billingClientId;
        _search = search;
    }

    @Override
    public QueryBuilder<Task, Long> getBuilder() throws SQLException
    {
        if (builder == null)
            builder = getRepository().queryBuilder();

        builder.orderBy("description", true);

        Where<Task, Long> where = builder.where();
        // These customer conditions are added to the same Where whether or not there is a search,
        // so without a search they alone form the where clause.
        Where<Task, Long> customerId = where.isNull("customer").or().eq("customer", 0).or().eq("customer", _clientId).or().eq("customer", _billingClientId);
        // With a search, and(...) joins the description match with the customer conditions, e.g.
        // search "paint" for client 5 keeps tasks whose descriptions contain paint and whose
        // customer is null, 0, 5 or the billing client.
        if (!TextUtils.isEmpty(_search))
        {
            String likeStmt = "%" + _search + "%";

            where.and(where.like("default_description", likeStmt).or().like("description", likeStmt), customerId);
        }

        return builder;
    }

    @Override
    public Dao<Task, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getTaskRepository();
    }
}
