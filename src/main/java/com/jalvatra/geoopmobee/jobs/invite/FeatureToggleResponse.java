/*
 * Holds the feature toggles read from a JSON response and returns them through getItems.
 */
package com.jalvatra.geoopmobee.jobs.invite;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.FeatureToggle;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;

import java.util.List;

public class FeatureToggleResponse extends EndpointResponse<FeatureToggle> {

	public static final String kCollectionName = "features";

	/**
	 * Jackson fills this field from the "features" key; if the key is absent it stays null and
	 * getItems returns null.
	 */
	@JsonProperty(kCollectionName)
	public List<FeatureToggle> items;

	@Override
	public List<FeatureToggle> getItems() {
		return items;
	}

}
