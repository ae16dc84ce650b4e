/*
 * Reads a v2 error reply, ignoring unknown keys. The caller checks result to decide whether error
 * or failures holds the details.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.ApiError;
import com.jalvatra.geoopmobee.api.v2.models.Failure;

import java.util.ArrayList;
import java.util.List;

/**
 * A v2 error reply: result "error" with one error, or "failure" with the failed items' errors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

	@JsonProperty
	private String result;
	@JsonProperty
	private ApiError error;
	/**
	 * Starts empty, so getFailures is not null when the reply has no failures key.
	 */
	@JsonProperty
	private List<Failure> failures = new ArrayList<>();

	public String getResult() {
		return result;
	}

	public ApiError getError() {
		return error;
	}

	public List<Failure> getFailures() {
		return failures;
	}

	@Override
	public String toString() {
		return "ErrorResponse{result=" + result + ", error=" + error + ", failures=" + failures + "}";
	}
}
