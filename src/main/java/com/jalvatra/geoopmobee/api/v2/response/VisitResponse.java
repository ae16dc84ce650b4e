/*
 * Holds a decoded API reply whose visits arrive under the JSON key "visits" and returns that list,
 * typed as Visit, from getItems.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Visit;

import java.util.List;

public class VisitResponse extends EndpointResponse<Visit>
{
	@JsonProperty("visits")
	public List<Visit> items;

	public static final String kCollectionName = "visits";

	@Override public List<Visit> getItems()
	{
		return items;
	}
}
