/*
 * Fills in records that visits and jobs point to but that are missing locally. First it finds jobs
 * referenced by the visits table and absent from the jobs table, then clients referenced by jobs
 * and absent from the customers table. Each set is fetched from the API in batches of up to 100
 * ids and handed to the database factory. Both loops page through the local gap with an offset.
 * The offset advances only past ids the batch failed to resolve, because resolved ids drop out of
 * the query.
 */
package com.jalvatra.geoopmobee.api.v2.service.Visits;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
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
import java.util.Map;

public class LoadVisitsDataAction extends PagedAction implements INetworkQuery
{
    private void retrieveClientData() throws Exception
    {
        Dao<Job, Long> jobsRepo = GeoopApplication.dbFactory.getJobsRepository();
        Endpoint<Client> _clientEndpoint = GeoopSession.getApiService().getClientsEndpoint();
        Map<String, String> cParams = new HashMap<String, String>();

        cParams.put("fields", ClientRequest.getDefaultFields());

        int offset = 0;
        String[] row = null;
        String ids = "";
        GenericRawResults<String[]> rawResults = null;
        EndpointResponse<Client> clients = null;
        // Fetch the clients referenced by jobs but missing locally, 100 ids at a time
        do {
            // GROUP_CONCAT folds the batch of distinct missing ids into one comma-separated string
            // in the single result row. When no rows remain at this offset, SQLite returns NULL
            // for the aggregate.
            rawResults = jobsRepo.queryRaw(String.format("SELECT GROUP_CONCAT(customerid) FROM (SELECT DISTINCT customerid FROM jobs WHERE customerid NOT IN (SELECT id FROM customers) LIMIT %d OFFSET %d);", 100, offset));
            row = rawResults.getFirstResult();
            ids = row[0];

            // A null or empty string means no missing ids remain past the offset, so the loop
            // stops here rather than requesting an empty id list.
            if (TextUtils.isEmpty(ids))
                break;

            // The missing count is taken before and after storing the batch. Their difference is
            // how many ids were actually resolved. For example, with 100 ids sent, 250 missing
            // before and 155 after, 95 were resolved and the offset moves by 100 - 95 = 5.
            // Unresolved ids are then skipped, and the 95 resolved ones have already left the
            // query.
            long missingBefore = jobsRepo.queryRawValue("SELECT COUNT(DISTINCT customerid) FROM jobs WHERE customerid NOT IN (SELECT id FROM customers);");
            cParams.put("where", "id in (" + ids + ")");
            // Only page 1 of the response is requested for each batch of ids.
            clients = _clientEndpoint.getAll(1, cParams, "clients_last_modified");

            if (clients != null)
                GeoopApplication.dbFactory.handleApiResponse(clients, null);

            // Only skip past the ids that are still missing after this batch
            offset += ids.split(",").length - (int) (missingBefore - jobsRepo.queryRawValue("SELECT COUNT(DISTINCT customerid) FROM jobs WHERE customerid NOT IN (SELECT id FROM customers);"));
        } while (!TextUtils.isEmpty(ids));
    }

    private void retrieveJobsData() throws Exception
    {
        Dao<Visit, Long> visitsRepo = GeoopApplication.dbFactory.getVisitsRepository();
        Endpoint<Job> _jobsEndpoint = GeoopSession.getApiService().getJobsEndpoint();
        Map<String, String> jParams = new HashMap<String, String>();

        jParams.put("fields", JobRequest.getDefaultFields());

        int offset = 0;
        String[] row = null;
        String ids = "";
        GenericRawResults<String[]> rawResults = null;
        EndpointResponse<Job> jobs = null;

        // Fetch the jobs referenced by visits but missing locally, 100 ids at a time
        do {
            rawResults = visitsRepo.queryRaw(String.format("SELECT GROUP_CONCAT(job) FROM (SELECT DISTINCT job FROM visits WHERE job NOT IN (SELECT id FROM jobs) LIMIT %d OFFSET %d);", 100, offset));
            row = rawResults.getFirstResult();
            ids = row[0];

            if (TextUtils.isEmpty(ids))
                break;

            // Same batching and offset rule as the client loop, applied to job ids found in
            // visits.
            long missingBefore = visitsRepo.queryRawValue("SELECT COUNT(DISTINCT job) FROM visits WHERE job NOT IN (SELECT id FROM jobs);");
            jParams.put("where", "id in (" + ids + ")");
            jobs = _jobsEndpoint.getAll(1, jParams, "jobs_last_modified");

            if (jobs != null)
                GeoopApplication.dbFactory.handleApiResponse(jobs, null);

            // Only skip past the ids that are still missing after this batch
            offset += ids.split(",").length - (int) (missingBefore - visitsRepo.queryRawValue("SELECT COUNT(DISTINCT job) FROM visits WHERE job NOT IN (SELECT id FROM jobs);"));
        } while (!TextUtils.isEmpty(ids));
    }

    @Override
    public ActionPageResult execute(int pageNumber) throws Exception
    {
        // Jobs are loaded before clients so that newly stored jobs add their customer ids to the
        // client gap query.
        retrieveJobsData();
        retrieveClientData();
        return new ActionPageResultSuccess("Visits data successfully loaded.");
    }
}
