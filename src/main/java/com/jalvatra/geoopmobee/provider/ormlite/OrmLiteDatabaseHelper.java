package com.jalvatra.geoopmobee.provider.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite helper whose tables are the model classes that the subclass's URI matcher registers:
 * onCreate creates them all, and onUpgrade creates the ones an older schema lacks, leaving the
 * existing tables and their data to the subclass's migration steps.
 */
public abstract class OrmLiteDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public OrmLiteDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
	}

	public abstract OrmLiteUriMatcher getUriMatcher();

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		createTables(connectionSource);
	}

	private void createTables(ConnectionSource connectionSource) {
		for (Class<?> clazz : getUriMatcher().getClasses()) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, clazz);
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot create the table of " + clazz.getName(), e);
			}
		}
	}
}
