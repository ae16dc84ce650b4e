/*
 * Contact details for MFA, nested under data in a status check. When writing, Jackson skips null
 * fields; when reading, a field missing from the JSON stays null.
 */
package com.jalvatra.retrofit2.mfa.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAData {

    @JsonProperty("country_code")
    private String countryCode;

    /**
     * A plain string, with no fixed set of values checked here.
     */
    @JsonProperty("destination")
    private String destination;

    @JsonProperty("email")
    private String email;

    /**
     * Stored apart from country_code; nothing here combines the two.
     */
    @JsonProperty("mobile")
    private String mobile;

    public String getCountryCode() {
        return countryCode;
    }

    public String getDestination() {
        return destination;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
