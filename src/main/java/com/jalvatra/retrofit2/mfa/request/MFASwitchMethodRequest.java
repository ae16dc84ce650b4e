package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Names the method ("email" or "mobile") to remove or to make the default.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFASwitchMethodRequest {

    @JsonProperty("destination")
    private String destination;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
