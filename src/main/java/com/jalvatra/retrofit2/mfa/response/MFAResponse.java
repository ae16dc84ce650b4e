/*
 * Generic MFA reply envelope: a result string, an http_code number from the body, and a data
 * payload and an error object, each null when its property is missing.
 */
package com.jalvatra.retrofit2.mfa.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MFAResponse {

    @JsonProperty("data")
    private MFAGenericData data;

    @JsonProperty("error")
    private MFAError error;

    /**
     * Primitive int, so a missing http_code reads as 0, not null.
     */
    @JsonProperty("http_code")
    private int httpCode;

    @JsonProperty("result")
    private String result;

    public MFAGenericData getData() {
        return data;
    }

    public MFAError getError() {
        return error;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getResult() {
        return result;
    }

    public void setData(MFAGenericData data) {
        this.data = data;
    }

    public void setError(MFAError error) {
        this.error = error;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
