/*
 * Holds a decoded API reply whose jobs arrive under the JSON key "jobs" and returns that list,
 * typed as Job, from getItems.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Job;

import java.util.List;

public class JobResponse extends EndpointResponse<Job>
{
	@JsonProperty("jobs")
	public List<Job> items;

	public static final String kCollectionName = "jobs";

	@Override public List<Job> getItems()
	{
		return items;
	}
}
