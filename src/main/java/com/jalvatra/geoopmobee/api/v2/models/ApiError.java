package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One error of a v2 error reply: its type and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiError {

	@JsonProperty
	private String type;
	@JsonProperty
	private String message;

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return type + ": " + message;
	}
}
