/*
 * Checked IOException that carries an API error message as its detail text.
 */
package com.jalvatra.retrofit2.mfa.response;

import java.io.IOException;

public class ApiErrorException extends IOException {
    public ApiErrorException(String detailMessage) {
        super(detailMessage);
    }
}
