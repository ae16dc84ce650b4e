/*
 * JSON body for saving an email as an MFA destination, with destination and trust_device options;
 * Jackson leaves out destination or email when null.
 */
package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFASaveEmailRequest {

    @JsonProperty("destination")
    private String destination;

    @JsonProperty("email")
    private String email;

    /**
     * Primitive, so NON_NULL never drops it, and an unset flag is sent as false.
     */
    @JsonProperty("trust_device")
    private boolean trustDevice;

    public String getDestination() {
        return destination;
    }

    public String getEmail() {
        return email;
    }

    public boolean getTrustDevice() {
        return trustDevice;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTrustDevice(boolean trustDevice) {
        this.trustDevice = trustDevice;
    }
}
