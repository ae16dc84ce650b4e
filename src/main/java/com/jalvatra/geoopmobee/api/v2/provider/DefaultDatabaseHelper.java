/*
 * Opens the app's SQLite database through the OrmLite base helper and maintains a set of SQL
 * triggers on it. The triggers keep derived values in step: counts in job_metadata, jobs,
 * customers and users, and id links from notes to their job and parent note. On create, the base
 * class builds the schema and setTriggers then installs all seventeen triggers. On upgrade, the
 * base upgrade runs first. Installs below version 112 then gain four notes columns, every trigger
 * is dropped and recreated, and resetTimestamps clears the stored last-modified preference keys.
 * Triggers gives setTriggers and dropTriggers one shared set of names, and UsersSubQuery holds SQL
 * fragments for queries on users.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.provider.ormlite.OrmLiteDatabaseHelper;
import com.jalvatra.geoopmobee.provider.ormlite.OrmLiteUriMatcher;
import com.jalvatra.geoopmobee.provider.sqlite.SQLiteUriMatcher;

import java.sql.SQLException;

@Instrumented
public class DefaultDatabaseHelper extends OrmLiteDatabaseHelper {
	public static final String DATABASE_NAME = "gOP.db";
	/**
	 * Tied to the oldVersion < 112 check in onUpgrade: an install at any lower version passes
	 * through that block when opened with this value.
	 */
	private static final int DATABASE_VERSION = 112;

	/**
	 * Fragments meant to be embedded in a query where the users table is in scope, since both
	 * refer to users columns directly.
	 */
	public interface UsersSubQuery {
		/**
		 * Correlated subquery that counts, for each users row, the jobs whose accepted_user equals
		 * that user's id, yielding 0 for a user with none. It computes the same value the user and
		 * job triggers store in users.jobs_count.
		 */
		public static final String JOBS_COUNT = "(SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id)";
		/**
		 * Builds 'first last - company' and then strips any mix of spaces and hyphens from both
		 * ends, so missing parts leave no stray separators. Example: first 'Ann', last 'Lee',
		 * company NULL gives 'Ann Lee - ', which is trimmed to 'Ann Lee'. Only company 'Acme'
		 * gives '  - Acme', which is trimmed to 'Acme'. All three NULL gives ' - ', which is
		 * trimmed to an empty string.
		 */
		public static final String DISPLAY_NAME = "RTRIM(LTRIM(IFNULL(users.name_first,'')||' '||IFNULL(users.name_last,'')||' - '||IFNULL(users.company,''),' -'),' -')";
	}

	/**
	 * Names shared by setTriggers and dropTriggers; a trigger added to one must be added to the
	 * other, because onUpgrade recreates by name and CREATE TRIGGER without IF NOT EXISTS fails
	 * when the name is already taken.
	 */
	public interface Triggers {
		public static final String UPDATE_JOBS_COUNT_ON_INSERT_JOB = "update_job_count_on_insert_job";
		public static final String UPDATE_JOBS_COUNT_ON_UPDATE_JOB = "update_job_count_on_update_job";
		public static final String UPDATE_JOBS_COUNT_ON_DELETE_JOB = "update_job_count_on_delete_job";
		public static final String UPDATE_JOBS_COUNT_ON_INSERT_CUSTOMER = "update_job_count_on_insert_customer";
		public static final String UPDATE_JOBS_COUNT_ON_UPDATE_CUSTOMER = "update_job_count_on_update_customer";
		public static final String UPDATE_JOBS_COUNT_ON_INSERT_USER = "update_job_count_on_insert_user";
		public static final String UPDATE_JOBS_COUNT_ON_UPDATE_USER = "update_job_count_on_update_user";
		public static final String JOBS_UPDATE_NOTES_COUNT_ON_INSERT = "jobs_update_notes_count_on_insert";
		public static final String JOBS_UPDATE_NOTES_COUNT_ON_DELETE = "jobs_update_notes_count_on_delete";
		public static final String JOBS_UPDATE_NOTE_COUNT_ON_INSERT = "jobs_update_note_count_on_insert";
		public static final String JOBS_UPDATE_NOTE_COUNT_ON_UPDATE = "jobs_update_note_count_on_update";
		public static final String JOBS_UPDATE_NOTE_COUNT_ON_DELETE = "jobs_update_note_count_on_delete";
		public static final String JOBS_UPDATE_VISIT_COUNT_ON_INSERT = "jobs_update_visit_count_on_insert";
		public static final String JOBS_UPDATE_VISIT_COUNT_ON_UPDATE = "jobs_update_visit_count_on_update";
		public static final String JOBS_UPDATE_VISIT_COUNT_ON_DELETE = "jobs_update_visit_count_on_delete";
		public static final String NOTES_UPDATE_JOBID = "notes_update_jobid";
		public static final String NOTES_UPDATE_PARENTID = "notes_update_parentid";
	}

	/**
	 * Name and version go to the base helper, whose open path decides between onCreate and
	 * onUpgrade.
	 */
	public DefaultDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public OrmLiteUriMatcher getUriMatcher() {
		return SQLiteUriMatcher.getInstance(DefaultUriMatcher.class,
				"com.geoop.android.api.authority");
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The base class builds the tables first; the triggers must come after, because SQLite
		// rejects CREATE TRIGGER on a table that does not exist yet.
		super.onCreate(db, connectionSource);
		setTriggers(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Runs before the steps below, so the notes columns and the rebuilt triggers are applied
		// on top of whatever the base upgrade does.
		super.onUpgrade(db, connectionSource, oldVersion, newVersion);
        // An install at 111 or any lower version gets the four notes columns; one already at 112
        // skips this block.
        if (oldVersion < 112){
            try {
                // The DAO comes from the application's factory rather than from db, so these
                // statements run through that repository, not through the SQLiteDatabase passed
                // in.
                Dao notesDao = GeoopApplication.dbFactory.getNotesRepository();
                // SQLite's ALTER TABLE adds one column per statement, hence four calls; existing
                // rows hold NULL in each new column.
                notesDao.executeRaw("ALTER TABLE `notes` ADD COLUMN geo_pay_invoice_number string;");
                notesDao.executeRaw("ALTER TABLE `notes` ADD COLUMN geo_pay_add_fees boolean;");
                notesDao.executeRaw("ALTER TABLE `notes` ADD COLUMN geo_pay_sms_channel boolean;");
                notesDao.executeRaw("ALTER TABLE `notes` ADD COLUMN geo_pay_email_channel boolean;");

            } catch (SQLException e) {
                // A failing ALTER, for example on a column that already exists, ends the block, so
                // the columns after it are not added; the error is only printed and the upgrade
                // goes on.
                e.printStackTrace();
            }
        }
		// Dropping first is required: setTriggers uses plain CREATE TRIGGER, which would fail on
		// names left over from the existing database.
		dropTriggers(db);
		setTriggers(db);
		// Runs on every upgrade, whatever the old version, after the triggers are rebuilt.
		resetTimestamps();
	}

	/**
	 * Edits the application's default SharedPreferences, not preferences tied to this helper's
	 * Context, so any code reading those keys sees the reset.
	 */
	public void resetTimestamps() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(GeoopApplication.instance());

		SharedPreferences.Editor e = prefs.edit();
		// The flag and the seven last-modified keys are all reset in one editor, so they are
		// written together by the single commit below.
		e.putBoolean("defaults_loaded", false);
		e.putString("users_last_modified", null);
		e.putString("status_last_modified", null);
		e.putString("clients_last_modified", null);
		e.putString("visits_last_modified", null);
		e.putString("jobs_last_modified", null);
		e.putString("jobs_unassigned_last_modified", null);
		e.putString("events_last_modified", null);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		e.commit();
	}

	// Each statement goes through SQLiteInstrumentation when the database is instrumentable.
	private void setTriggers(SQLiteDatabase db) {

		// db is declared as SQLiteDatabase, so this test is false for any non-null db and the else
		// branch runs; the same pattern repeats for every statement below and in dropTriggers.
		if (!(db instanceof SQLiteDatabase)) {
			// Fires only when new.sync_status != 0; a NULL sync_status makes that comparison NULL,
			// so such a row does not fire it either. visitsCount rises by one for the job's
			// metadata row, and assignedVisitsCount rises too only when the visit has a user.
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_INSERT
					+ " AFTER INSERT ON visits "
					+ "WHEN new.sync_status != 0 BEGIN "
					+ "UPDATE job_metadata SET visitsCount = visitsCount + 1 "
					+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
					+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount + 1 "
					+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = new.job) AND new.user IS NOT NULL;"
					+ "END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_INSERT
									+ " AFTER INSERT ON visits "
									+ "WHEN new.sync_status != 0 BEGIN "
									+ "UPDATE job_metadata SET visitsCount = visitsCount + 1 "
									+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
									+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount + 1 "
									+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = new.job) AND new.user IS NOT NULL;"
									+ "END;");
		}

		// Touches only assignedVisitsCount, and only on a user transition: NULL to a user adds
		// one, a user to NULL subtracts one, and a change from one user to another leaves it
		// unchanged.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_UPDATE
					+ " AFTER UPDATE ON visits "
					+ "WHEN new.sync_status != 0 BEGIN "
					+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount - 1 "
					+ "WHERE (old.user IS NOT NULL AND new.user IS NULL) AND _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
					+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount + 1 "
					+ "WHERE (old.user IS NULL AND new.user IS NOT NULL) AND _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
					+ "END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_UPDATE
									+ " AFTER UPDATE ON visits "
									+ "WHEN new.sync_status != 0 BEGIN "
									+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount - 1 "
									+ "WHERE (old.user IS NOT NULL AND new.user IS NULL) AND _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
									+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount + 1 "
									+ "WHERE (old.user IS NULL AND new.user IS NOT NULL) AND _id = (SELECT metadata_id FROM jobs WHERE id = new.job);"
									+ "END;");
		}

		// Subtracts from both counts using old.job, since a DELETE trigger has no new row.
		// assignedVisitsCount drops only if the deleted visit had a user.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_DELETE
					+ " AFTER DELETE ON visits " + "BEGIN "
					+ "UPDATE job_metadata SET visitsCount = visitsCount - 1 "
					+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = old.job);"
					+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount - 1 "
					+ "WHERE old.user IS NOT NULL AND _id = (SELECT metadata_id FROM jobs WHERE id = old.job);"
					+ "END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_DELETE
									+ " AFTER DELETE ON visits "
									+ "BEGIN "
									+ "UPDATE job_metadata SET visitsCount = visitsCount - 1 "
									+ "WHERE _id = (SELECT metadata_id FROM jobs WHERE id = old.job);"
									+ "UPDATE job_metadata SET assignedVisitsCount = assignedVisitsCount - 1 "
									+ "WHERE old.user IS NOT NULL AND _id = (SELECT metadata_id FROM jobs WHERE id = old.job);"
									+ "END;");
		}

		// Each count is recomputed from the notes table rather than incremented, so repeated
		// firing cannot drift. The documents count matches note_type by prefix with LIKE; the
		// other note_type comparisons use =, so each value is matched exactly.
		if (!(db instanceof SQLiteDatabase)) {
			// The counts run after the insert, so the new note is included. In LIKE, '_' matches
			// any single character, so 'note_%' matches 'note' followed by at least one character,
			// such as 'note_photo', but not 'note' itself. Example: a job with notes typed 'note',
			// 'note', 'part' and 'note_photo' gets notesCount 2, partsCount 1 and documentsCount
			// 1. If the job has no jobs row, the metadata subquery yields NULL and no row is
			// updated.
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_INSERT
					+ " AFTER INSERT ON notes "
					+ "BEGIN "
					+ "UPDATE job_metadata "
					+ "SET notesCount = (SELECT count(0) FROM notes WHERE note_type = 'note' AND jobid = new.jobid),"
					+ "partsCount = (SELECT count(0) FROM notes WHERE note_type = 'part' AND jobid = new.jobid),"
					+ "chargesCount = (SELECT count(0) FROM notes WHERE note_type = 'time' AND jobid = new.jobid),"
					+ "parcelsCount = (SELECT count(0) FROM notes WHERE note_type = 'parcel' AND jobid = new.jobid),"
					+ "paymentsCount = (SELECT count(0) FROM notes WHERE note_type = 'payment' AND jobid = new.jobid),"
					+ "documentsCount = (SELECT count(0) FROM notes WHERE note_type LIKE 'note_%' AND jobid = new.jobid) "
					+ "WHERE _id = (SELECT (metadata_id) FROM jobs WHERE id = new.jobid);"
					+ "END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_INSERT
									+ " AFTER INSERT ON notes "
									+ "BEGIN "
									+ "UPDATE job_metadata "
									+ "SET notesCount = (SELECT count(0) FROM notes WHERE note_type = 'note' AND jobid = new.jobid),"
									+ "partsCount = (SELECT count(0) FROM notes WHERE note_type = 'part' AND jobid = new.jobid),"
									+ "chargesCount = (SELECT count(0) FROM notes WHERE note_type = 'time' AND jobid = new.jobid),"
									+ "parcelsCount = (SELECT count(0) FROM notes WHERE note_type = 'parcel' AND jobid = new.jobid),"
									+ "paymentsCount = (SELECT count(0) FROM notes WHERE note_type = 'payment' AND jobid = new.jobid),"
									+ "documentsCount = (SELECT count(0) FROM notes WHERE note_type LIKE 'note_%' AND jobid = new.jobid) "
									+ "WHERE _id = (SELECT (metadata_id) FROM jobs WHERE id = new.jobid);"
									+ "END;");
		}

		// Same recount keyed on old.jobid, since only old exists in a DELETE trigger; it runs
		// after the row is gone, so the deleted note is no longer counted.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_DELETE
					+ " AFTER DELETE ON notes "
					+ "BEGIN "
					+ "UPDATE job_metadata "
					+ "SET notesCount = (SELECT count(0) FROM notes WHERE note_type = 'note' AND jobid = old.jobid),"
					+ "partsCount = (SELECT count(0) FROM notes WHERE note_type = 'part' AND jobid = old.jobid),"
					+ "chargesCount = (SELECT count(0) FROM notes WHERE note_type = 'time' AND jobid = old.jobid),"
					+ "parcelsCount = (SELECT count(0) FROM notes WHERE note_type = 'parcel' AND jobid = old.jobid),"
					+ "paymentsCount = (SELECT count(0) FROM notes WHERE note_type = 'payment' AND jobid = old.jobid),"
					+ "documentsCount = (SELECT count(0) FROM notes WHERE note_type LIKE 'note_%' AND jobid = old.jobid) "
					+ "WHERE _id = (SELECT (metadata_id) FROM jobs WHERE id = old.jobid);"
					+ "END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_DELETE
									+ " AFTER DELETE ON notes "
									+ "BEGIN "
									+ "UPDATE job_metadata "
									+ "SET notesCount = (SELECT count(0) FROM notes WHERE note_type = 'note' AND jobid = old.jobid),"
									+ "partsCount = (SELECT count(0) FROM notes WHERE note_type = 'part' AND jobid = old.jobid),"
									+ "chargesCount = (SELECT count(0) FROM notes WHERE note_type = 'time' AND jobid = old.jobid),"
									+ "parcelsCount = (SELECT count(0) FROM notes WHERE note_type = 'parcel' AND jobid = old.jobid),"
									+ "paymentsCount = (SELECT count(0) FROM notes WHERE note_type = 'payment' AND jobid = old.jobid),"
									+ "documentsCount = (SELECT count(0) FROM notes WHERE note_type LIKE 'note_%' AND jobid = old.jobid) "
									+ "WHERE _id = (SELECT (metadata_id) FROM jobs WHERE id = old.jobid);"
									+ "END;");
		}

		// [delete] is bracket-quoted because DELETE is an SQL keyword. Only notes whose [delete]
		// differs from 'true' are counted; a NULL [delete] makes the comparison NULL, so such a
		// note is not counted either.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_INSERT
					+ " AFTER INSERT ON notes BEGIN "
					+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
					+ "WHERE id = new.jobid; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_INSERT
									+ " AFTER INSERT ON notes BEGIN "
									+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
									+ "WHERE id = new.jobid; END;");
		}

		// Fires on an update to any notes column and recounts the job in new.jobid. Setting a
		// note's [delete] to 'true' therefore lowers that job's note_count by one.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_UPDATE
					+ " AFTER UPDATE ON notes BEGIN "
					+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
					+ "WHERE id = new.jobid; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_UPDATE
									+ " AFTER UPDATE ON notes BEGIN "
									+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
									+ "WHERE id = new.jobid; END;");
		}

		// Uses old.jobid because a DELETE trigger has no new row; the recount runs after the row
		// is removed.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_DELETE
					+ " AFTER DELETE ON notes BEGIN "
					+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
					+ "WHERE id = old.jobid; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_DELETE
									+ " AFTER DELETE ON notes BEGIN "
									+ "UPDATE jobs SET note_count = (SELECT count(id) FROM notes WHERE jobid = jobs.id AND [delete] !='true') "
									+ "WHERE id = old.jobid; END;");
		}

		// Recounts rather than increments, so the stored totals for the job's customer and
		// accepted user equal a fresh COUNT after every insert. A NULL customerid or accepted_user
		// matches no row, and nothing is updated for it.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_JOB
					+ " AFTER INSERT ON jobs BEGIN "
					+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
					+ "WHERE id = new.customerid; "
					+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
					+ "WHERE id = new.accepted_user; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_JOB
									+ " AFTER INSERT ON jobs BEGIN "
									+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
									+ "WHERE id = new.customerid; "
									+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
									+ "WHERE id = new.accepted_user; END;");
		}

		// Fires on an update to any jobs column and recounts for new.customerid and
		// new.accepted_user. When id changes, NOTES_UPDATE_JOBID fires as well on the same
		// statement.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_JOB
					+ " AFTER UPDATE ON jobs BEGIN "
					+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
					+ "WHERE id = new.customerid; "
					+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
					+ "WHERE id = new.accepted_user; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_JOB
									+ " AFTER UPDATE ON jobs BEGIN "
									+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
									+ "WHERE id = new.customerid; "
									+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
									+ "WHERE id = new.accepted_user; END;");
		}

		// Keyed on old values, since the deleted job no longer has a new row; the recount excludes
		// it because it runs after the delete.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_DELETE_JOB
					+ " AFTER DELETE ON jobs BEGIN "
					+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
					+ "WHERE id = old.customerid; "
					+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
					+ "WHERE id = old.accepted_user; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_DELETE_JOB
									+ " AFTER DELETE ON jobs BEGIN "
									+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
									+ "WHERE id = old.customerid; "
									+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
									+ "WHERE id = old.accepted_user; END;");
		}

		// Lets jobs that were stored before their customer still be counted. Example: jobs 1 and 2
		// with customerid 5 exist, then customer 5 is inserted, and its jobs_count becomes 2.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_CUSTOMER
					+ " AFTER INSERT ON customers BEGIN "
					+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
					+ "WHERE id = new.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_CUSTOMER
									+ " AFTER INSERT ON customers BEGIN "
									+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
									+ "WHERE id = new.id; END;");
		}

		// UPDATE OF id fires only when id is in the statement's SET list, so edits to other
		// customer columns leave jobs_count alone.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_CUSTOMER
					+ " AFTER UPDATE OF id ON customers BEGIN "
					+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
					+ "WHERE id = new.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_CUSTOMER
									+ " AFTER UPDATE OF id ON customers BEGIN "
									+ "UPDATE customers SET jobs_count = (SELECT COUNT(id) FROM jobs WHERE customerid = customers.id) "
									+ "WHERE id = new.id; END;");
		}

		// Same catch-up as for customers: a user inserted after jobs already naming them as
		// accepted_user starts with the right jobs_count.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_USER
					+ " AFTER INSERT ON users BEGIN "
					+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
					+ "WHERE id = new.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_USER
									+ " AFTER INSERT ON users BEGIN "
									+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
									+ "WHERE id = new.id; END;");
		}

		// Fires only when users.id is assigned; the count is taken for the new id, so jobs already
		// carrying that id are counted.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_USER
					+ " AFTER UPDATE OF id ON users BEGIN "
					+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
					+ "WHERE id = new.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_USER
									+ " AFTER UPDATE OF id ON users BEGIN "
									+ "UPDATE users SET jobs_count = (SELECT count(id) FROM jobs WHERE jobs.accepted_user = users.id) "
									+ "WHERE id = new.id; END;");
		}

		// Fires only when jobs.id is assigned, and repoints notes from the job's old id to its
		// new id.
		if (!(db instanceof SQLiteDatabase)) {
			// Example: a job whose id changes from 3 to 512 takes every note with jobid 3 along to
			// 512. This UPDATE on notes in turn fires the AFTER UPDATE triggers on notes.
			db.execSQL("CREATE TRIGGER "
					+ Triggers.NOTES_UPDATE_JOBID
					+ " AFTER UPDATE OF id ON jobs BEGIN "
					+ "UPDATE notes SET jobid = new.id WHERE jobid = old.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.NOTES_UPDATE_JOBID
									+ " AFTER UPDATE OF id ON jobs BEGIN "
									+ "UPDATE notes SET jobid = new.id WHERE jobid = old.id; END;");
		}

		// Fires after any notes update and moves child notes from old.id to new.id. Example: note
		// 10 becoming 42 turns each parentid 10 into 42. When id is unchanged, the WHERE clause
		// matches children whose parentid already equals that id, so their values stay the same.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("CREATE TRIGGER "
					+ Triggers.NOTES_UPDATE_PARENTID
					+ " AFTER UPDATE ON notes BEGIN "
					+ "UPDATE notes SET parentid = new.id WHERE parentid = old.id; END;");
		} else {
			SQLiteInstrumentation
					.execSQL(
							db,
							"CREATE TRIGGER "
									+ Triggers.NOTES_UPDATE_PARENTID
									+ " AFTER UPDATE ON notes BEGIN "
									+ "UPDATE notes SET parentid = new.id WHERE parentid = old.id; END;");
		}
	}

	/**
	 * Removes each of the seventeen trigger names setTriggers creates; IF EXISTS makes every
	 * statement succeed even when that trigger is absent.
	 */
	private void dropTriggers(SQLiteDatabase db) {
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_INSERT);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_INSERT);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_UPDATE);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_UPDATE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_DELETE);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_VISIT_COUNT_ON_DELETE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_INSERT);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_INSERT);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_DELETE);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_NOTES_COUNT_ON_DELETE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_INSERT);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_INSERT);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_DELETE);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_DELETE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_UPDATE);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.JOBS_UPDATE_NOTE_COUNT_ON_UPDATE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_JOB);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_JOB);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_JOB);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_JOB);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_DELETE_JOB);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_DELETE_JOB);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_CUSTOMER);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_CUSTOMER);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_CUSTOMER);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_CUSTOMER);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.NOTES_UPDATE_JOBID);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.NOTES_UPDATE_JOBID);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_USER);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_INSERT_USER);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_USER);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.UPDATE_JOBS_COUNT_ON_UPDATE_USER);
		}
		// The drop order differs from the creation order, which has no effect, since each
		// statement drops one trigger by name and no trigger depends on another.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TRIGGER IF EXISTS "
					+ Triggers.NOTES_UPDATE_PARENTID);
		} else {
			SQLiteInstrumentation.execSQL(db,
					"DROP TRIGGER IF EXISTS "
							+ Triggers.NOTES_UPDATE_PARENTID);
		}
	}
}
