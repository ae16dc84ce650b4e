/*
 * Keeps the job list's filter and sort choices in default shared preferences and turns them into
 * SQL selection and ORDER BY fragments. One lazily built instance reads each flag from preferences
 * on every call, so getJobsListSqlFilter and getOrderBySql reflect the last committed setter.
 * Setters write with commit; of them, only setShowJobsFor and setSortBy also broadcast
 * job_filter_changed. reset drops the instance so that the next getInstance builds a new one.
 */
package com.jalvatra.geoopmobee.jobs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class JobsFilter {

	// Built per instance so that it uses the user id current at creation
	private final String MY_JOBS_FILTER_SQL = "(jobs.id IN (SELECT job FROM visits WHERE visits.user = "
			+ GeoopSession.getUserId() + "))";

	/**
	 * Completed and active jobs are split on status_type 5, the first by equality and the second
	 * by inequality.
	 */
	private static final String COMPLETED_JOBS_FILTER_SQL = "(jobs.status_label_id IN (SELECT status_label_id FROM statuses WHERE statuses.status_type = 5))";

	private static final String ACTIVE_JOBS_FILTER_SQL = "(jobs.status_label_id IN (SELECT status_label_id FROM statuses WHERE statuses.status_type <> 5))";

	/**
	 * Ranks status types 2, 3, 4 and 5 as 0 to 3; any other type ranks 0, beside type 2.
	 */
	private static final String ORDER_BY_STATUS_INNER_SQL = "(CASE WHEN status_type = 2 THEN 0 "
			+ "WHEN status_type = 3 THEN 1 "
			+ "WHEN status_type = 4 THEN 2 "
			+ "WHEN status_type = 5 THEN 3 ELSE 0 END)";

	private static final String ORDER_BY_STATUS_SQL = "(SELECT "
			+ ORDER_BY_STATUS_INNER_SQL
			+ " FROM statuses WHERE jobs.status_label_id = statuses.status_label_id) ASC";

	/**
	 * Jobs whose metadata records zero visits.
	 */
	private static final String UNSCHEDULED_JOBS_FILTER_SQL = "(jobs.metadata_id IN (SELECT _id FROM job_metadata WHERE visitsCount = 0))";

	private static final String EVERYONE_JOBS_FILTER_SQL = "(jobs.id IN (SELECT job FROM visits WHERE deleted = 0))";

	private static final String ORDER_NEWEST_FIRST_SQL = "jobs.created DESC";

	private static final String ORDER_OLDEST_FIRST_SQL = "jobs.created ASC";

	/**
	 * Matches only a job with id -1; it is used when no other filter applies.
	 */
	private final static String JOBS_FILTER_NONE_SQL = "(jobs.id = -1)";

	private final static String FILTER_SHOW_MY_JOBS = "filter_my_jobs";

	private final static String FILTER_SHOW_MY_VISITS = "filter_my_visits";

	private final static String FILTER_SHOW_COMPLETED_JOBS = "filter_completed_jobs";

	private final static String FILTER_SHOW_UNASSIGNED_VISITS = "filter_unassigned_visits";

	private final static String FILTER_SHOW_UNSCEDULED_JOBS = "filter_unscheduled_jobs";

	private final static String FILTER_SHOW_EVERYONE_VISITS = "filter_everyone_visits";

	private final static String FILTER_SHOW_EVERYONE_JOBS = "filter_everyone_jobs";

	private final static String FILTER_SHOW_USERS_VISITS = "filter_users_visits";

	public static final String ORDER_BY_DISTANCE_SQL = "";

	private static final String ORDER_BY = "order_by";

	private final String SORT_BY = "sort_by";

	private final static String SHOW_JOBS_FOR = "show_jobs_for";

	public static final int ORDER_NEWEST_FIRST = 1;

	public static final int ORDER_OLDEST_FIRST = 2;

	public static final int ORDER_BY_STATUS = 3;

	public static final int ORDER_BY_DISTANCE = 4;

	public static final int SHOW_JOBS_FOR_ME = 0;

	/**
	 * Set by getInstance and cleared by reset.
	 */
	private static JobsFilter mInstance;

	private SharedPreferences preferences;

	private static final int SORT_BY_DATE = 0;

	private JobsFilter() {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(GeoopApplication.instance());
	}

	public static JobsFilter getInstance() {
		if (mInstance == null) {
			mInstance = new JobsFilter();
		}
		return mInstance;
	}

	private void notifyListeners() {
		Intent i = new Intent("job_filter_changed");
		GeoopApplication.instance().sendBroadcast(i);
	}

	public static void reset() {
		mInstance = null;
	}

	private void setPreference(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}

	/**
	 * Everyone's jobs take precedence over my jobs. The chosen base set is ORed with completed
	 * jobs when completed are shown, and otherwise narrowed to active jobs by AND. With the
	 * defaults (everyone and my jobs on, completed and unscheduled off), the result is ((EVERYONE
	 * AND ACTIVE)) AND (deleted = 0).
	 */
	public String getJobsListSqlFilter() {
		String dbRequest = "";

		boolean needAnd = false;

		// Show Everyone Jobs !
		if (isShowingEveryoneJobs()) {
			needAnd = true;
			dbRequest += "(";

			dbRequest += EVERYONE_JOBS_FILTER_SQL;
			if (isShowingCompletedJobs()) {

				dbRequest += " OR "
						+ COMPLETED_JOBS_FILTER_SQL;
			} else {
				dbRequest += " AND "
						+ ACTIVE_JOBS_FILTER_SQL;
			}
			dbRequest += ")";
		} else if (isShowingMyJobs()) {
			needAnd = true;
			dbRequest += "(";
			dbRequest += MY_JOBS_FILTER_SQL;
			if (isShowingCompletedJobs()) {
				dbRequest += " OR "
						+ COMPLETED_JOBS_FILTER_SQL;
			} else {
				dbRequest += " AND "
						+ ACTIVE_JOBS_FILTER_SQL;
			}
			dbRequest += ")";
		}

		// Show Unscheduled Jobs !
		if (isShowingUnscheduledJobs()) {
			// Wraps what came before and ORs the unscheduled set onto it, giving ((base) OR
			// (UNSCHEDULED AND ACTIVE)). With no base set, needAnd is false and the result is
			// ((UNSCHEDULED AND ACTIVE)).
			dbRequest = "(" + dbRequest;
			dbRequest += needAnd ? " OR " : "";
			dbRequest += "(";
			dbRequest += UNSCHEDULED_JOBS_FILTER_SQL;
			if (isShowingCompletedJobs()) {
				dbRequest += " OR " + COMPLETED_JOBS_FILTER_SQL
						+ ")";
			} else {
				dbRequest += " AND "
						+ ACTIVE_JOBS_FILTER_SQL + ")";
			}
			dbRequest += ")";
		}

		// Any chosen set is further limited to rows with deleted = 0. With none chosen, the result
		// is completed jobs alone if they are enabled, and otherwise the no-match filter.
		if (dbRequest.length() > 0) {
			dbRequest = "(" + dbRequest + ") AND ("
					+ "deleted" + " = 0)";
		} else if (isShowingCompletedJobs()) {
			dbRequest += COMPLETED_JOBS_FILTER_SQL;
		} else {
			dbRequest += JOBS_FILTER_NONE_SQL;
		}

		Ln.d("getJobsListSqlFilter --> dbRequest: %s", dbRequest);

		return dbRequest;
	}

	/**
	 * Defaults to newest first when nothing is stored.
	 */
	public int getOrderBy() {
		return preferences.getInt(ORDER_BY, ORDER_NEWEST_FIRST);
	}

	/**
	 * Returns null for a stored value other than 1 to 4.
	 */
	public String getOrderBySql() {
		String orderBy = null;
		switch (getOrderBy()) {
		case ORDER_NEWEST_FIRST:
			orderBy = ORDER_NEWEST_FIRST_SQL;
			break;
		case ORDER_OLDEST_FIRST:
			orderBy = ORDER_OLDEST_FIRST_SQL;
			break;
		case ORDER_BY_STATUS:
			orderBy = ORDER_BY_STATUS_SQL;
			break;
		case ORDER_BY_DISTANCE:
			orderBy = ORDER_BY_DISTANCE_SQL;
			break;

		default:
		}
		return orderBy;
	}

	/**
	 * Parses the comma-joined ids, so "12,7" gives [12, 7]. An empty stored string splits into one
	 * empty element, which the check turns into an empty list. A non-numeric entry makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public List<Long> getShowVisistForUsers() {
		List<Long> result = new ArrayList<Long>();
		String filterUsers = preferences.getString(FILTER_SHOW_USERS_VISITS,
				"");
		String[] arr = filterUsers.split(",");
		if (arr.length > 0 && !TextUtils.isEmpty(arr[0])) {
			for (String s : arr) {
				result.add(Long.valueOf(s));
			}
		}
		return result;
	}

	public int getSortBy() {
		return preferences.getInt(SORT_BY, SORT_BY_DATE);
	}

	public boolean isShowingCompletedJobs() {
		return preferences.getBoolean(FILTER_SHOW_COMPLETED_JOBS, false);
	}

	public boolean isShowingEveryOneVisits() {
		return preferences.getBoolean(FILTER_SHOW_EVERYONE_VISITS, false);
	}

	/**
	 * Like isShowingMyJobs and isShowingMyVisits, this defaults to true, so with no stored choice
	 * everyone's jobs are included.
	 */
	public boolean isShowingEveryoneJobs() {
		return preferences.getBoolean(FILTER_SHOW_EVERYONE_JOBS, true);
	}

	public boolean isShowingMyJobs() {
		return preferences.getBoolean(FILTER_SHOW_MY_JOBS, true);
	}

	public boolean isShowingMyVisits() {
		return preferences.getBoolean(FILTER_SHOW_MY_VISITS, true);
	}

	public boolean isShowingUnassignedVisits() {
		return preferences.getBoolean(FILTER_SHOW_UNASSIGNED_VISITS, false);
	}

	public boolean isShowingUnscheduledJobs() {
		return preferences.getBoolean(FILTER_SHOW_UNSCEDULED_JOBS, false);
	}

	public boolean isShowingVistsForUsersIds() {
		return getShowVisistForUsers().size() > 0;
	}

	/**
	 * Values below ORDER_NEWEST_FIRST or above 5 throw before anything is stored.
	 */
	public void setOrderBy(int orderBy) throws Exception {
		if (orderBy < ORDER_NEWEST_FIRST || orderBy > 5) {
			throw new Exception(
					"order must be between 1 and 4");
		}
		setPreference(ORDER_BY, orderBy);
	}

	public void setShowCompletedJobs(boolean showCompletedJobs) {
		setPreference(FILTER_SHOW_COMPLETED_JOBS, showCompletedJobs);
	}

	public void setShowEveryOneVisits(boolean showEveryoneVisits) {
		setPreference(FILTER_SHOW_EVERYONE_VISITS, showEveryoneVisits);
	}

	public void setShowEveryoneJobs(boolean showEveryoneJobs) {
		setPreference(FILTER_SHOW_EVERYONE_JOBS, showEveryoneJobs);

	}

	/**
	 * Unlike the boolean setters, this method and setSortBy broadcast a change after committing.
	 */
	public void setShowJobsFor(int jobsFor) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SHOW_JOBS_FOR, jobsFor);
		editor.commit();
		notifyListeners();
	}

	public void setShowMyJobs(boolean showMyJobs) {
		setPreference(FILTER_SHOW_MY_JOBS, showMyJobs);
	}

	public void setShowMyVisits(boolean showMyVisits) {
		setPreference(FILTER_SHOW_MY_VISITS, showMyVisits);
	}

	public void setShowUnassignedVisits(boolean showUnassignedVisits) {
		setPreference(FILTER_SHOW_UNASSIGNED_VISITS, showUnassignedVisits);
	}

	public void setShowUnscheduledJobs(boolean showUnscheduledJobs) {
		setPreference(FILTER_SHOW_UNSCEDULED_JOBS, showUnscheduledJobs);
	}

	/**
	 * Stores the ids as one comma-joined string, the form that getShowVisistForUsers splits. A
	 * null list is treated as empty.
	 */
	public void setShowVisistForUsers(List<Long> ids) {
		List<String> usersIds = new ArrayList<String>();
		if (ids != null) {
			for (Long id : ids) {
				usersIds.add(String.valueOf(id.longValue()));
			}
		}
		setPreference(FILTER_SHOW_USERS_VISITS, Utils.join(usersIds, ",", null));
	}

	public void setSortBy(int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SORT_BY, value);
		editor.commit();
		notifyListeners();
	}

	private void setPreference(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void setPreference(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public interface OnJobFilterChangedListener {
		public void onFilterChanged();
	}

	public interface OnVisitFilterChangedListener {
		public void onFilterChanged();
	}

	public interface OnJobOrderChangedListener {
		public void onOrderChanged();
	}
}
