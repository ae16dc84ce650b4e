/*
 * JSON model of an MFA status check: contact details nested under data, the code expiration as a
 * raw string, the user id and four status flags. Each flag is a primitive boolean, so a property
 * missing from the response leaves it false rather than null.
 */
package com.jalvatra.retrofit2.mfa.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckMFAResponse {

    /**
     * Nested object mapped to MFAData; it is null when the response has no data property.
     */
    @JsonProperty("data")
    private MFAData data;

    /**
     * Kept as the raw string; nothing here parses it into a time.
     */
    @JsonProperty("mfa_code_expiration")
    private String mfaCodeExpiration;

    @JsonProperty("mfa_account_mandatory")
    private boolean mfaAccountMandatory;

    @JsonProperty("mfa_otp_trusted")
    private boolean mfaOtpTrusted;

    @JsonProperty("mfa_setup_completed")
    private boolean mfaSetupCompleted;

    @JsonProperty("mfa_user_enabled")
    private boolean mfaUserEnabled;

    /**
     * A string rather than a number; Jackson accepts a JSON number here by coercing it to text.
     */
    @JsonProperty("user_id")
    private String userId;

    public MFAData getData() {
        return data;
    }

    public String getMfaCodeExpiration() {
        return mfaCodeExpiration;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isMfaAccountMandatory() {
        return mfaAccountMandatory;
    }

    public boolean isMfaOtpTrusted() {
        return mfaOtpTrusted;
    }

    public boolean isMfaSetupCompleted() {
        return mfaSetupCompleted;
    }

    public boolean isMfaUserEnabled() {
        return mfaUserEnabled;
    }

    public void setData(MFAData data) {
        this.data = data;
    }

    public void setMfaAccountMandatory(boolean mfaAccountMandatory) {
        this.mfaAccountMandatory = mfaAccountMandatory;
    }

    public void setMfaCodeExpiration(String mfaCodeExpiration) {
        this.mfaCodeExpiration = mfaCodeExpiration;
    }

    public void setMfaOtpTrusted(boolean mfaOtpTrusted) {
        this.mfaOtpTrusted = mfaOtpTrusted;
    }

    public void setMfaSetupCompleted(boolean mfaSetupCompleted) {
        this.mfaSetupCompleted = mfaSetupCompleted;
    }

    public void setMfaUserEnabled(boolean mfaUserEnabled) {
        this.mfaUserEnabled = mfaUserEnabled;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
