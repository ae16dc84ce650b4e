/*
 * Retrofit interface for the same /jobs routes as the jobs service, but with responses typed as
 * JobWithNotes. The callback methods deliver asynchronously, and the methods with a return type
 * block the caller.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.MetricCategory;
import com.newrelic.agent.android.instrumentation.Trace;
import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.request.ApiRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

@Instrumented
public interface IJobsWithNotesService {

    @GET("/jobs")
    void getAll(@QueryMap Map<String, String> options, Callback<EndpointResponse<JobWithNotes>> handler);

    @POST("/jobs")
    void postAll(@Body ApiRequest<?> requestObj, Callback<EndpointResponse<JobWithNotes>> handler);

    /**
     * Patches go over POST with an X-Method: PATCH header, matching the route that postAll uses.
     */
    @Headers({"X-Method: PATCH"})
    @POST("/jobs")
    void patchAll(@Body ApiRequest<?> requestObj, Callback<EndpointResponse<JobWithNotes>> handler);

    @Headers({"X-Method: PATCH"})
    @POST("/jobs")
    EndpointResponse<JobWithNotes> patchAll(@Body ApiRequest<?> requestObj);

    @POST("/jobs")
    EndpointResponse<JobWithNotes> postAll(@Body ApiRequest<?> requestObj);

    /**
     * Raw Response form: the body is not converted into an EndpointResponse.
     */
    @GET("/jobs")
    Response getAll(@QueryMap Map<String, String> options);

    /**
     * Fetches one job by id in the URL path and is traced by the New Relic agent as a network GET.
     */
    @Trace(category = MetricCategory.NETWORK, metricName = "GET")
    @GET("/jobs/{id}")
    Response getOne(@Path("id") Long id);
}
