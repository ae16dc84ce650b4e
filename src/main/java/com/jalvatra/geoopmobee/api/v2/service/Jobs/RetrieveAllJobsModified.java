/*
 * Fetches jobs page by page for an incremental refresh and stores each successful page through
 * dbFactory.handleApiResponse. The filter has no startTime window, and it looks back one day from
 * the stored cutoff. The cutoff is kept under jobs_last_modified, the same key the scheduled mode
 * of RetrieveAllJobsAction uses. A failed page is recorded through EventLogger before a failure
 * result is returned.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.response.ResponseMetadata;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

public class RetrieveAllJobsModified extends PagedAction {

    private static final String TAG = "RetrieveAllJobsModified";
    private final Endpoint<Job> endpoint;
    private final String preferences;

    public RetrieveAllJobsModified() {
        // Shared key: an updateLastModifiedDate call from either class moves the cutoff that the
        // other one reads.
        this.preferences = "jobs_last_modified";
        this.endpoint = GeoopSession.getApiService().getJobsEndpoint();
    }

    private Map<String, String> getParameters(Date lastModifiedDate, int page) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("fields", JobRequest.getDefaultFields());

        if (page == 1) {
            options.put("flags", "recordsCount");
        }
        String where = "";

        // The filter depends only on the stored date, not on any mode or record limit.
        if (lastModifiedDate != null) {
            // Look back one day from the last modified date
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastModifiedDate);
            // Adding to DAY_OF_WEEK moves the date back one whole day. A cutoff at 10:00 on a
            // Tuesday becomes 10:00 on the Monday, so records near the cutoff may be fetched
            // again.
            calendar.add(Calendar.DAY_OF_WEEK, -1);

            Date mynewdate = calendar.getTime();
            where = "template = false";
            where += " AND modified > \"" + ISO8601.toString(mynewdate) + "\"";
        } else {
            where = "template = false AND deleted = false";
        }

        // Wrapped in a single pair of parentheses, e.g. (template = false AND deleted = false).
        options.put("where", "(" + where + ")");

        return options;
    }

    private Date getLastModifiedDate() {
        String lastModified = Preferences.getString(preferences, GeoopApplication.instance(), null);
        return Utils.getDateFromRFC1123DateString(lastModified);
    }

    /**
     * Clears the unassigned key too, although this class never reads it.
     */
    public static void resetLastJobModifiedDates() {
        Preferences.setString("jobs_unassigned_last_modified", GeoopApplication.instance(), null);
        Preferences.setString("jobs_last_modified", GeoopApplication.instance(), null);
    }

    @Override
    public void updateLastModifiedDate() {
        // Unlike RetrieveAllJobsAction, it leaves the first-sync flag alone.
        Preferences.setString(preferences, GeoopApplication.instance(), endpoint.getMostRecentHeaderDateString());
    }

    /**
     * Stores any client or billing client not yet saved. SQL errors are logged per client, and the
     * loop continues.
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

        // The date is read once per page, so a cutoff changed between pages alters the filter for
        // the later pages.
        EndpointResponse<Job> response = endpoint.getAll(page, parameters, preferences);

        if (response != null && "success".equals(response.getResult())) {
            ResponseMetadata metadata = response.getMetadata();
            if (page == 1 && metadata != null) {
                if (SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records")) {
                    // With has_limit_records, pageCount is capped at 5 pages, or fewer if pagesCount reports fewer.
                    pageCount = Math.min(5, metadata.getPagesCount());
                } else {
                    pageCount = metadata.getPagesCount();
                }
            }

            //If is an update, make sure we add the client if necessary
            if (lastModifiedDate != null) {
                //Save the client that may not exist
                addClientOrBillingClientIfApplicable(response);
            }

            GeoopApplication.dbFactory.handleApiResponse(response, null);

            return new ActionPageResultSuccess("Job(s) successfully fetched.");
        } else {
            // The payload holds the response object itself, which is null when the call returned
            // no response.
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("exception", response);
            EventLogger.INSTANCE.record("ERROR", "RetrieveAllJobsModified API call error ", payload);
            return new ActionPageResultFailure(TAG + "failed (page: " + page + ")");
        }
    }
}
