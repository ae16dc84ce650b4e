/*
 * Holds a decoded API reply whose events arrive under the JSON key "events" and returns that list,
 * typed as Event, from getItems.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Event;

import java.util.List;

public class EventResponse extends EndpointResponse<Event>
{
	@JsonProperty("events")
	public List<Event> items;

	public static final String kCollectionName = "events";

	@Override public List<Event> getItems()
	{
		return items;
	}
}
