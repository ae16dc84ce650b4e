/*
 * Retrofit interface for the /jobs resource, mapping each call onto Job-typed responses. Each
 * operation comes in a callback form and a blocking form.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.MetricCategory;
import com.newrelic.agent.android.instrumentation.Trace;
import com.jalvatra.geoopmobee.api.v2.models.Job;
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
public interface IJobsService {

    /**
     * Methods taking a Callback return void and deliver their result asynchronously; methods with
     * a return type block the calling thread.
     */
    @GET("/jobs")
    void getAll(@QueryMap Map<String, String> options, Callback<EndpointResponse<Job>> handler);

    @POST("/jobs")
    void postAll(@Body ApiRequest<?> requestObj, Callback<EndpointResponse<Job>> handler);

    /**
     * PATCH is sent as a POST carrying an X-Method: PATCH header, so both patchAll forms use the
     * POST route.
     */
    @Headers({"X-Method: PATCH"})
    @POST("/jobs")
    void patchAll(@Body ApiRequest<?> requestObj, Callback<EndpointResponse<Job>> handler);

    @Headers({"X-Method: PATCH"})
    @POST("/jobs")
    EndpointResponse<Job> patchAll(@Body ApiRequest<?> requestObj);

    @POST("/jobs")
    EndpointResponse<Job> postAll(@Body ApiRequest<?> requestObj);

    /**
     * Returns the raw Response, so the caller parses the body itself.
     */
    @GET("/jobs")
    Response getAll(@QueryMap Map<String, String> options);

    /**
     * Also recorded by the New Relic agent as a network metric named GET.
     */
    @Trace(category = MetricCategory.NETWORK, metricName = "GET")
    @GET("/jobs/{id}")
    Response getOne(@Path("id") Long id);
}
