/*
 * Downloads jobs that local visits refer to but that are missing from the local jobs table. It
 * reads the missing job ids from the database in batches of up to 100 and turns each batch into an
 * "id in (...)" filter. It fetches those jobs from the jobs endpoint and hands each response to
 * the database factory to store. The loop ends when a batch query yields no ids, and execute then
 * reports success. Exceptions from the database or the network propagate to the caller.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.util.HashMap;

public class RetrieveMissingJobsAction extends PagedAction implements INetworkQuery {

    /**
     * Yields one row whose column holds up to 100 distinct job ids of such visits, from the given
     * offset, joined by commas. The column is null when there are none at that offset.
     */
    private static final String query = "SELECT GROUP_CONCAT(job) AS Result FROM (SELECT DISTINCT visits.job AS job FROM visits WHERE NOT EXISTS (SELECT 0 FROM jobs WHERE jobs.id = visits.job) ORDER BY job LIMIT 100 OFFSET %d);";
    /**
     * Matches the LIMIT 100 in the query; execute advances the offset by this amount after each
     * batch.
     */
    private static final int kMaximumRequestItems = 100;

    /**
     * Returns the filter for the batch at the given offset, or null when that batch is empty,
     * which execute takes as the end of the loop. For example, ids 12, 15 and 40 give "id in
     * (12,15,40)".
     */
    private String getWhereParameterForOffset (int offset) throws Exception {
        GenericRawResults<String[]> jobIdsRawResults = null;
        try {
            jobIdsRawResults = GeoopApplication.dbFactory.getVisitsRepository().queryRaw(
                    String.format(query, offset));
            if (jobIdsRawResults != null) {
                String[] arrayWithJobIds = jobIdsRawResults.getFirstResult();
                if (arrayWithJobIds != null && arrayWithJobIds.length >= 1) {
                    String jobIdsCommaDelimitedString = arrayWithJobIds[0];
                    if (!TextUtils.isEmpty(jobIdsCommaDelimitedString)) {
                        return String.format("id in (%s)", jobIdsCommaDelimitedString);
                    }
                }
            }
        }
        finally {
            // The raw results hold an open database cursor, so they are closed in finally whether
            // the method returns a filter, returns null or throws.
            if (jobIdsRawResults != null) {
                jobIdsRawResults.close();
            }
        }
        return null;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {

        int offset = 0;
        int limit = kMaximumRequestItems;

        ActionPageResultSuccess success = new ActionPageResultSuccess("Job(s) successfully fetched.");
        Endpoint<Job> jobsEndpoints = GeoopSession.getApiService().getJobsEndpoint();

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("fields", JobRequest.getDefaultFields());

        // Only the first page asks the server for a record count.
        if (page == 1)
            parameters.put("flags", "recordsCount");

        while (true) {
            String whereParameterValue = getWhereParameterForOffset(offset);
            if (whereParameterValue == null) break;
            parameters.put("where", whereParameterValue);
            // Each batch is requested as page 1, whatever page execute was called with. The same
            // parameters map is reused, so only "where" changes between batches.
            EndpointResponse<Job> endpointResponse = jobsEndpoints.getAll(1, parameters, null);
            GeoopApplication.dbFactory.handleApiResponse(endpointResponse, null);
            // Moves the offset to the next batch of up to 100 ids.
            offset += limit;
        }

        return success;
    }
}
