/*
 * Declares the Retrofit calls for GET /statuses with all query parameters passed as a map. One
 * form is blocking and returns the raw response; the other delivers a parsed EndpointResponse of
 * statuses to a callback.
 */
package com.jalvatra.geoopmobee.api.v2.service.Status;

import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface IStatusesService {

    @GET("/statuses")
    Response getAll(@QueryMap Map<String, String> queryParameters);

    @GET("/statuses")
    void getAll(@QueryMap Map<String, String> queryParameters, Callback<EndpointResponse<Status>> cb);

}
