/*
 * Declares the Retrofit calls for the visits resource: fetch one by id, fetch a list with query
 * parameters, create with POST, and edit through a POST carrying an X-Method: PATCH header. Each
 * list, create and edit call comes in a blocking form and a void Callback form that delivers the
 * result asynchronously. @Trace records every request under a metric name in the network category.
 */
package com.jalvatra.geoopmobee.api.v2.service.Visits;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.MetricCategory;
import com.newrelic.agent.android.instrumentation.Trace;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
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
public interface IVisitsService {


	/**
	 * Returns the raw Response, so the caller parses the body itself.
	 */
	@GET("/visits/{id}")
	@Trace(metricName = "GET", category = MetricCategory.NETWORK)
	Response getOne(@Path("id") Long id);

	/**
	 * Sent as POST; the header names PATCH as the intended method, and the metric is recorded as
	 * PATCH.
	 */
	@POST("/visits")
	@Headers("X-Method: PATCH")
	@Trace(metricName = "PATCH", category = MetricCategory.NETWORK)
	EndpointResponse<Visit> patchAll(@Body ApiRequest<?> data);

	@Headers("X-Method: PATCH")
	@POST("/visits")
	@Trace(metricName = "PATCH", category = MetricCategory.NETWORK)
	void patchAll(@Body ApiRequest<?> data, Callback<EndpointResponse<Visit>> callback);

	@POST("/visits")
	@Trace(metricName = "POST", category = MetricCategory.NETWORK)
	EndpointResponse<Visit> postAll(@Body ApiRequest<?> data);

	@POST("/visits")
	@Trace(metricName = "POST", category = MetricCategory.NETWORK)
	void postAll(@Body ApiRequest<?> data, Callback<EndpointResponse<Visit>> callback);

	/**
	 * Each map entry becomes one query-string parameter. The blocking form returns the raw
	 * Response, while the Callback form below gets a parsed EndpointResponse.
	 */
	@GET("/visits")
	@Trace(metricName = "GET", category = MetricCategory.NETWORK)
	Response getAll(@QueryMap Map<String, String> parameters);

	@GET("/visits")
	@Trace(metricName = "GET", category = MetricCategory.NETWORK)
	void getAll(@QueryMap Map<String, String> parameters, Callback<EndpointResponse<Visit>> callback);
}
