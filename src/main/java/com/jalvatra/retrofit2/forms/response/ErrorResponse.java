/*
 * Jackson reads a JSON error body into this nested holder, so callers reach the text through
 * getError().getMessage().
 */
package com.jalvatra.retrofit2.forms.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a refused request: {"error":{"message":"..."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    @JsonProperty("error")
    private Error error;

    public Error getError() {
        return error;
    }

    /**
     * getError() is null when the body has no error key, so check it first.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        @JsonProperty("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
