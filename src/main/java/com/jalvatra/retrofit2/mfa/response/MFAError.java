package com.jalvatra.retrofit2.mfa.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error of a refused MFA request, whose message is shown to the user.
 */
public class MFAError {

    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
