package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The v2 envelope: "result", "metadata" and one collection, which each subclass maps under its
 * own key and returns from getItems.
 */
public abstract class EndpointResponse<T> {

	@JsonProperty("result")
	private String result;

	@JsonProperty("metadata")
	private ResponseMetadata metadata;

	public abstract List<T> getItems();

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public ResponseMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(ResponseMetadata metadata) {
		this.metadata = metadata;
	}
}
