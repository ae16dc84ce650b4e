/*
 * Holds a decoded API reply whose statuses arrive under the JSON key "statuses" and returns that
 * list, typed as Status, from getItems.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Status;

import java.util.List;

public class StatusResponse extends EndpointResponse<Status>
{
	@JsonProperty("statuses")
	public List<Status> items;

	public static final String kCollectionName = "statuses";

	@Override public List<Status> getItems()
	{
		return items;
	}
}
