/*
 * Downloads jobs from the jobs endpoint one page at a time and hands each successful page to
 * dbFactory.handleApiResponse. A stored last-modified timestamp, kept under a key that depends on
 * the mode, turns a full fetch into an incremental one. Unscheduled mode asks for jobs with no
 * visits; scheduled mode asks for jobs starting from the cache offset, limited to one month ahead
 * when has_limit_records is set. Page 1 also fixes pageCount from the response metadata.
 * updateLastModifiedDate stores the endpoint's latest header date under the same key for the next
 * run to use.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.response.ResponseMetadata;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

public class RetrieveAllJobsAction extends PagedAction implements INetworkQuery {

    private static final String TAG = "RetrieveAllJobsAction";
    private final Endpoint<Job> endpoint;
    private final String preferences;

    /**
     * The constructor picks the preference key from this flag. Changing the field later changes
     * the filter but not the key.
     */
    public boolean retrieveUnscheduledJobs;

    public RetrieveAllJobsAction(boolean retrieveUnscheduledJobs) {
        this.retrieveUnscheduledJobs = retrieveUnscheduledJobs;
        // Separate keys keep the incremental cutoffs of the two modes independent.
        this.preferences = retrieveUnscheduledJobs ? "jobs_unassigned_last_modified" : "jobs_last_modified";
        this.endpoint = GeoopSession.getApiService().getJobsEndpoint();
    }

    public RetrieveAllJobsAction() {
        this(false);
    }

    /**
     * Each mode branch opens two parentheses, the modified or deleted clause closes one, and the
     * final append closes the other. Example with no stored date in unscheduled mode: template =
     * false AND ((metadata.visitsCount = 0 AND deleted = false)).
     */
    private Map<String, String> getParameters(Date lastModifiedDate, int page) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("fields", JobRequest.getDefaultFields());

        // The records count is requested only on page 1, the one page whose metadata execute
        // reads.
        if (page == 1) {
            options.put("flags", "recordsCount");
        }
        String where = "";

        if (retrieveUnscheduledJobs) {
            where = "template = false";
            where += " AND ((metadata.visitsCount = 0";
        } else if (SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records")) {
            // The window runs from the cache offset up to one month from now.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            Date endDate = cal.getTime();
            where = "template = false";
            where += " AND ((startTime >= \"" + ISO8601.toString(Utils.getCacheOffset()) + "\" AND startTime <= \"" + ISO8601.toString(endDate) + "\"";
        } else {
            where = "template = false";
            where += " AND ((startTime >= \"" + ISO8601.toString(Utils.getCacheOffset()) + "\"";

        }
        // With a stored date, only records changed after it are requested, and the deleted filter
        // is left out.
        if (lastModifiedDate != null) {
            where += " AND modified > \"" + ISO8601.toString(lastModifiedDate) + "\")";
        } else {
            where += " AND deleted = false)";
        }
        where += ")";
        options.put("where", where);

        return options;
    }

    /**
     * When this returns null, getParameters takes its full-fetch branch.
     */
    private Date getLastModifiedDate() {
        String lastModified = Preferences.getString(preferences, GeoopApplication.instance(), null);
        return Utils.getDateFromRFC1123DateString(lastModified);
    }

    /**
     * Clears both modes' keys, so the next run of either mode fetches without a modified filter.
     */
    public static void resetLastJobModifiedDates() {
        Preferences.setString("jobs_unassigned_last_modified", GeoopApplication.instance(), null);
        Preferences.setString("jobs_last_modified", GeoopApplication.instance(), null);
    }

    @Override
    public void updateLastModifiedDate() {
        // Also records that the first sync has happened.
        Preferences.setString(preferences, GeoopApplication.instance(), endpoint.getMostRecentHeaderDateString());
        Preferences.setBoolean(GeoopApplication.instance().getString(R.string.key_sync_first_time_default), GeoopApplication.instance(), false);
    }

    /**
     * Saves each job's client and billing client if they are not stored yet. An SQL failure is
     * logged and skipped, so the rest of the page still gets saved.
     */
    private void addClientOrBillingClientIfApplicable(EndpointResponse<Job> response) {
        if (response == null || response.getItems() == null) {
            return;
        }

        for (Job job : response.getItems()) {
            Client client = job.getClient();
            if (client != null) {
                try {
                    GeoopApplication.dbFactory.getClientsRepository().createIfNotExists(client);
                } catch (SQLException e) {
                    Ln.e(e);
                }
            }

            Client billingClient = job.getBillingClient();

            if (billingClient != null) {
                try {
                    GeoopApplication.dbFactory.getClientsRepository().createIfNotExists(billingClient);
                } catch (SQLException e) {
                    Ln.e(e);
                }
            }
        }

    }

    @Override
    public ActionPageResult execute(int page) throws Exception {

        Date lastModifiedDate = getLastModifiedDate();

        Map<String, String> parameters = getParameters(lastModifiedDate, page);

        EndpointResponse<Job> response = endpoint.getAll(page, parameters, preferences);

        if (response != null && "success".equals(response.getResult())) {
            ResponseMetadata metadata = response.getMetadata();
            // Example: metadata reports 7 pages; with has_limit_records, scheduled mode keeps 2
            // and unscheduled mode keeps 1, otherwise all 7.
            if (page == 1 && metadata != null) {
                if (SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records")) {
                    if (retrieveUnscheduledJobs) {
                        pageCount = Math.min(metadata.getPagesCount(), 1);
                    } else {
                        pageCount = Math.min(metadata.getPagesCount(), 2);
                    }
                } else {
                    pageCount = metadata.getPagesCount();
                }
            }

            //If is an update, make sure we add the client if necessary
            if (lastModifiedDate != null) {
                //Save the client that may not exist
                addClientOrBillingClientIfApplicable(response);
            }

            // Passing null as the job makes the page merge as a whole.
            GeoopApplication.dbFactory.handleApiResponse(response, null);

            return new ActionPageResultSuccess("Job(s) successfully fetched.");
        } else {
            return new ActionPageResultFailure(TAG + "failed (page: " + page + ")");
        }
    }
}
