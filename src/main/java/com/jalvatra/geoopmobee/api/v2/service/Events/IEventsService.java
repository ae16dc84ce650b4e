/*
 * Retrofit description of GET /events with any query parameters, as a blocking call returning the
 * raw response or an asynchronous one delivering the parsed page to a callback.
 */
package com.jalvatra.geoopmobee.api.v2.service.Events;

import com.jalvatra.geoopmobee.api.v2.models.Event;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface IEventsService {
	@GET("/events")
	Response getAll(@QueryMap Map<String, String> options);
	
	@GET("/events")
	void getAll(@QueryMap Map<String, String> options, Callback<EndpointResponse<Event>> callback);
}
