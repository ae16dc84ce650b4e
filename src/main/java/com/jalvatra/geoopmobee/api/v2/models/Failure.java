package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One failed item of a v2 "failure" reply, with its errors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Failure {

	@JsonProperty
	private List<ApiError> errors = new ArrayList<>();

	public List<ApiError> getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return String.valueOf(errors);
	}
}
