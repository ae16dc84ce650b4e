/*
 * Reads the same "jobs" key as JobResponse, but decodes each entry as JobWithNotes; getItems
 * returns the list exactly as it was decoded.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;

import java.util.List;

public class JobWithNotesResponse extends EndpointResponse<JobWithNotes>
{
	@JsonProperty("jobs")
	public List<JobWithNotes> items;

	public static final String kCollectionName = "jobs";

	@Override
	public List<JobWithNotes> getItems()
	{
		return items;
	}
}
