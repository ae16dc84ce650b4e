package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks for a code to be sent to the e-mail address.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAEmailRequest {

    @JsonProperty("email")
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
