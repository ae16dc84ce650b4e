/*
 * Feature flag exchanged as JSON, pairing a feature code with an enabled flag. The root name
 * "features" is the wrapper key used when Jackson root wrapping is switched on.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonRootName("features")
@JsonTypeName("features")
public class FeatureToggle implements IdentityInterface {

    /**
     * A boxed Boolean, so an absent value stays null rather than false. Callers that unbox it must
     * check for null first.
     */
    @JsonProperty
    private Boolean enabled;

    @JsonProperty
    private String featureCode;

    @JsonProperty("id")
    private long id;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getFeatureCode() {
        return featureCode;
    }

    @Override
    public long getId() {
        return this.id;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setFeatureCode(String featureCode) {
        this.featureCode = featureCode;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }
}
