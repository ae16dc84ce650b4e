/*
 * Jackson serializes this into a body with a single code key, which is left out entirely while
 * code is null.
 */
package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The code the user received, to be verified.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAOTPRequest {

    @JsonProperty("code")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
