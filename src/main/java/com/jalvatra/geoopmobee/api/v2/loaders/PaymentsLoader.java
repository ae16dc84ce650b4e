/*
 * Loads payments from the payment repository with a query that has no filter and no sort.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.models.Payment;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class PaymentsLoader extends AbstractCollectionLoader<Payment, Long>
{
    public static int LOADER_ID = -2053617887;

    public PaymentsLoader(Context context)
    {
        super(context);
    }

    @Override
    public QueryBuilder<Payment, Long> getBuilder() throws SQLException
    {
        // The builder is created once and reused on later calls, and nothing is added to it, so
        // every payment is returned in whatever order the database gives.
        if (builder == null)
            builder = getRepository().queryBuilder();

        return builder;
    }

    @Override
    public Dao<Payment, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getPaymentRepository();
    }
}
