package com.jalvatra.geoopmobee.login.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth2 token reply of the login server. calculateExpiryTimestamp turns its lifetime in
 * seconds into the time the token expires, which is kept with it when the token is stored.
 */
public class TokenInfo {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("token_type")
	private String tokenType;

	@JsonProperty("expires_in")
	private long expiresIn;

	@JsonProperty("refresh_token")
	private String refreshToken;

	@JsonProperty("scope")
	private String scope;

	@JsonProperty("expiry_timestamp")
	private long expiryTimestamp;

	public String getAccessToken() {
		return accessToken;
	}

	/** Sets the expiry time from now and the token's lifetime. */
	public void calculateExpiryTimestamp() {
		expiryTimestamp = System.currentTimeMillis() + expiresIn * 1000L;
	}

	/** True while there is an access token and its expiry time has not passed. */
	@JsonIgnore
	public boolean isAccessTokenValid() {
		return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() < expiryTimestamp;
	}
}
