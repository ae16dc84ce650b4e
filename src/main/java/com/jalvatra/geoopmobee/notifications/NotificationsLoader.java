package com.jalvatra.geoopmobee.notifications;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

/**
 * Loads every stored notification, newest updated first, by giving the base collection loader the
 * notifications repository and a sorted query builder.
 */
public class NotificationsLoader extends AbstractCollectionLoader<Notification, Long> {

	/**
	 * Fixed id the fragment uses for both initLoader and restartLoader.
	 */
	public static int LOADER_ID = 310613121;

	public NotificationsLoader(final Context context) {
		super(context);
	}

	@Override
	public QueryBuilder<Notification, Long> getBuilder() throws SQLException {
		// The builder is kept in an inherited field and reused across loads.
		if (builder == null) {
			builder = getRepository().queryBuilder();
		}
		// Passing false sorts descending.
		builder.orderBy("updated", false);

		return builder;
	}

	@Override
	public Dao<Notification, Long> getRepository() throws SQLException {
		return GeoopApplication.dbFactory.getNotificationsRepository();
	}

}
