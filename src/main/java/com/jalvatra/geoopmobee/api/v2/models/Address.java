/*
 * Maps one address between JSON and Java through annotated private fields, with JSON names equal
 * to the field names. Unknown JSON keys are ignored on reading, and null fields are left out on
 * writing, so unset coordinates never appear in a request body.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A street address as the v2 API sends it inside a job or a client. Coordinates and the geocode
 * accuracy are boxed, so an address without them keeps null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Address implements Serializable {

	@JsonProperty
	private String line1;
	@JsonProperty
	private String line2;
	@JsonProperty
	private String city;
	@JsonProperty
	private String state;
	@JsonProperty
	private String postcode;
	/**
	 * Unboxing a missing latitude or longitude to float throws NullPointerException, so callers
	 * check for null first.
	 */
	@JsonProperty
	private Float latitude;
	@JsonProperty
	private Float longitude;
	/**
	 * Jackson reads and writes this through the field annotation, so it maps even though only a
	 * setter is public.
	 */
	@JsonProperty
	private Integer geocodeAccuracy;

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public Float getLatitude() {
		return latitude;
	}

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public Float getLongitude() {
		return longitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public void setGeocodeAccuracy(Integer geocodeAccuracy) {
		this.geocodeAccuracy = geocodeAccuracy;
	}
}
