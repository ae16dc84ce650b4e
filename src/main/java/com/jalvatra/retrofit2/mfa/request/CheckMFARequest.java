package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks for the user's two-factor settings; otp is the trusted-device key kept from an earlier verification, if any.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckMFARequest {

    @JsonProperty("otp")
    private String otp;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
