package com.jalvatra.retrofit2.mfa.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data of an MFA reply: a message, and after a verified code the otp key that marks this device
 * as trusted.
 */
public class MFAGenericData {

    @JsonProperty("message")
    private String message;

    @JsonProperty("otp")
    private String otp;

    public String getMessage() {
        return message;
    }

    public String getOtp() {
        return otp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
