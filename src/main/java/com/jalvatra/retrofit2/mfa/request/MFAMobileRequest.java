/*
 * Jackson writes this as a JSON body with country_code and mobile keys, and NON_NULL leaves out
 * any field that is not set, so an unset field is absent rather than null.
 */
package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks for a code to be sent by SMS to the mobile number.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAMobileRequest {

    @JsonProperty("country_code")
    private String countryCode;

    @JsonProperty("mobile")
    private String mobile;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
