/*
 * Pushes locally changed jobs to the server in two passes: rows with sync_status 2 are sent
 * through createJob as POSTs, then rows with sync_status 5 are sent through updateJob as PATCHes.
 * Each job is marked in transit through ServiceManager for the length of its call and unmarked
 * afterwards, also when the call throws. A throw ends the whole run, so later jobs wait for the
 * next execution. A success reply is merged back through dbFactory.handleApiResponse, and the
 * per-pass counts build the result message.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointAddItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.response.EndpointEditItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.response.JobResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.ApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

@Instrumented
public class CreateModifyJobRemoteCommand extends PagedAction implements INetworkCommand {

    /**
     * Used only by the edit error handler; the requests themselves go through
     * ApiService.IEndPoints.
     */
    private final Endpoint<Job> _endpoint;
    public CreateModifyJobRemoteCommand() {
        this._endpoint = GeoopSession.getApiService().getJobsEndpoint();
    }

    /**
     * Returns true only when the reply body exists and its result is "success" in any letter case.
     * Any other reply returns false and leaves the local row untouched. A RetrofitError first goes
     * to the add error handler, which gets the dao and job, and is then rethrown.
     */
    private boolean createJob(Job job, IObservableDao<Job> dao) throws Exception {
        boolean result = false;
        try {
            job.onBeforeInsert();
            Utils.tryGeoCodeAddress(job.getAddress());

            JobResponse r = (JobResponse) ApiService.IEndPoints(ApiService.Method.POST)
                    .createJob(new JobRequest(job)).execute().body();
            if (r != null && "success".equalsIgnoreCase(r.getResult())) {
                GeoopApplication.dbFactory.handleApiResponse(r, job);
                result = true;
            }

        } catch (RetrofitError e) {
            EndpointAddItemErrorHandler<Job> endpointAddItemErrorHandler = new EndpointAddItemErrorHandler<Job>(dao, job);
            endpointAddItemErrorHandler.handle(e);
            throw e;
        }
        return result;
    }

    /**
     * Same flow as createJob, but sends a trimmed copy of the job as a PATCH and uses the edit
     * error handler.
     */
    private boolean updateJob(Job job, IObservableDao<Job> dao) throws Exception {
        boolean result = false;
        try {
            job.onBeforeInsert();
            Utils.tryGeoCodeAddress(job.getAddress());

            // Serialize the job and drop the fields that are not sent when patching
            String jsonString = new ObjectMapper().writeValueAsString(job);
            // Jackson writes the job to JSON and Gson reads it into a tree, so keys can be removed
            // before the copy is rebuilt.
            JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();

            jsonObject.remove("created");
            jsonObject.remove("endTime");
            jsonObject.remove("metadata");
            jsonObject.remove("modified");
            jsonObject.remove("startTime");
            jsonObject.remove("creatorId");
            jsonObject.remove("visits");

            // The removed keys are absent from the JSON Gson reads, so jobToPatch does not take
            // those values from job. The reply is still merged into the full job, not into this
            // copy.
            Job jobToPatch = GsonInstrumentation.fromJson(new Gson(), jsonObject.toString(), Job.class);

            JobResponse r = (JobResponse) ApiService.IEndPoints(ApiService.Method.PATCH)
                    .editJob(new JobRequest(jobToPatch)).execute().body();
            if (r != null && "success".equalsIgnoreCase(r.getResult())) {
                GeoopApplication.dbFactory.handleApiResponse(r, job);
                result = true;
            }
        } catch (RetrofitError e) {
            // Unlike the add handler, this one also gets the jobs endpoint.
            EndpointEditItemErrorHandler<Job> endpointEditItemErrorHandler = new EndpointEditItemErrorHandler<Job>(dao, _endpoint, job);
            endpointEditItemErrorHandler.handle(e);
            throw e;
        }
        return result;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {

        IObservableDao<Job> dao = GeoopApplication.dbFactory.getJobsRepository();

        int created = 0;
        int edited = 0;

        // One map is reused for both queries and is cleared between them, so the second query is
        // not also filtered by status 2.
        Map<String, Object> constraints = new HashMap<String, Object>();
        constraints.put("sync_status", 2);
        List<Job> jobs = dao.queryForFieldValues(constraints);
        for (Job job : jobs) {
            boolean success = false;
            ServiceManager.setInTransit(job);
            //do post job
            try {
                success = createJob(job, dao);
            } catch (Throwable e) {
                // Unmarked before rethrowing so a failed job is not left flagged as in transit.
                ServiceManager.unsetInTransit(job);
                throw e;
            }
            // A false result is not counted, and the loop moves on to the next job.
            if (success)
                created++;

            ServiceManager.unsetInTransit(job);
        }

        constraints.clear();
        constraints.put("sync_status", 5);
        jobs = dao.queryForFieldValues(constraints);
        for (Job job : jobs) {
            boolean success = false;
            ServiceManager.setInTransit(job);
            //do patch job
            try {
                success = updateJob(job, dao);
            } catch (Throwable e) {
                ServiceManager.unsetInTransit(job);
                throw e;
            }
            if (success)
                edited++;

            ServiceManager.unsetInTransit(job);
        }

        // Example: created 2 and edited 1 gives jobsCount 3 and "Jobs successfully
        // created/updated"; created 1 and edited 0 gives "Job successfully created".
        if (created != 0 || edited != 0) {
            String jobString = "";
            int jobsCount = created + edited;
            if (jobsCount > 1) {
                jobString = "Jobs";
            } else if (jobsCount > 0) {
                jobString = "Job";
            }

            String createdString = "";
            if (created > 0) {
                createdString = "created";
            }

            String editedString = "";
            if (edited > 0) {
                editedString = "updated";
            }

            String andString = "";
            if (created > 0 && edited > 0) {
                andString = "/";
            }
            return new ActionPageResultSuccess(jobString + " successfully " + createdString + andString + editedString, true);
        }

        // Also the result when no rows matched either status, or when no call got a success reply.
        return new ActionPageResultSuccess("No changes detected.");
    }
}
