/*
 * Declares the Retrofit calls for the clients endpoint, most of them in both a blocking form and a
 * callback form. Partial updates go as POST to /clients with an X-Method: PATCH header, and
 * postAll sends new clients. The blocking getAll takes its query parameters as a map and returns
 * the raw response. getOne fetches one client by id and is traced as a network metric.
 */
package com.jalvatra.geoopmobee.api.v2.service.Clients;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.MetricCategory;
import com.newrelic.agent.android.instrumentation.Trace;
import com.jalvatra.geoopmobee.api.v2.models.Client;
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
public interface IClientsService {

    /**
     * Sends PATCH through a POST request, with the X-Method header naming the intended method.
     */
    @POST("/clients")
    @Headers("X-Method: PATCH")
    EndpointResponse<Client> patchAll(@Body ApiRequest<?> clientRequest);

    @POST("/clients")
    @Headers("X-Method: PATCH")
    void patchAll(@Body ApiRequest<?> clientRequest,
                  Callback<EndpointResponse<Client>> callback);

    @POST("/clients")
    EndpointResponse<Client> postAll(@Body ApiRequest<?> clientRequest);

    @POST("/clients")
    void postAll(@Body ApiRequest<?> clientRequest,
                 Callback<EndpointResponse<Client>> callback);

    @GET("/clients")
    Response getAll(@QueryMap Map<String, String> options);

    @GET("/clients")
    void getAll(@QueryMap Map<String, String> options,
                Callback<EndpointResponse<Client>> callback);

    @GET("/clients/{id}")
    @Trace(category = MetricCategory.NETWORK, metricName = "GET")
    Response getOne(@Path("id") Long clientId);

}
