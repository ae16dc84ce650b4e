package com.jalvatra.geoopmobee.login.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An OAuth2 error reply of the login server (RFC 6749): the error code and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2Error {

	@JsonProperty("error")
	private String error;

	@JsonProperty("error_description")
	private String description;

	public String getError() {
		return error;
	}

	public String getDescription() {
		return description;
	}
}
