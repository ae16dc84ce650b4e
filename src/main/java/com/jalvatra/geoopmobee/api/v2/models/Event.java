package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A v2 event: something that happened to a job or a visit (type 104 a user change, 102 a
 * deletion), with the job and visit it concerns, and the changed item's data (type 107: a deleted
 * status, whose id data holds).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements IdentityInterface {

	@JsonProperty
	private long id;
	@JsonProperty
	private int type;
	@JsonProperty
	private Job job;
	@JsonProperty
	private Visit visit;
	@JsonProperty
	private EventData data;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public Job getJob() {
		return job;
	}

	public Visit getVisit() {
		return visit;
	}

	public EventData getData() {
		return data;
	}
}
