/*
 * JSON body for saving a mobile number as an MFA destination, with the country code, destination
 * and trust_device sent as separate fields. Jackson omits any of the three strings that is null.
 */
package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFASaveMobileRequest {

    /**
     * Sent apart from mobile; nothing here joins or checks the two values.
     */
    @JsonProperty("country_code")
    private String countryCode;

    @JsonProperty("destination")
    private String destination;

    @JsonProperty("mobile")
    private String mobile;

    /**
     * Primitive, so it is always included, and it is false when setTrustDevice was never called.
     */
    @JsonProperty("trust_device")
    private boolean trustDevice;

    public String getCountryCode() {
        return countryCode;
    }

    public String getDestination() {
        return destination;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean getTrustDevice() {
        return trustDevice;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setTrustDevice(boolean trustDevice) {
        this.trustDevice = trustDevice;
    }
}
