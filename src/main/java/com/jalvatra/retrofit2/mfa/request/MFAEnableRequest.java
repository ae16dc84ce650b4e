/*
 * JSON body carrying one mfa flag; being primitive, the flag is always written and is false by
 * default.
 */
package com.jalvatra.retrofit2.mfa.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAEnableRequest {

    @JsonProperty("mfa")
    private boolean mfa;

    public boolean isMfa() {
        return mfa;
    }

    public void setMfa(boolean mfa) {
        this.mfa = mfa;
    }
}
