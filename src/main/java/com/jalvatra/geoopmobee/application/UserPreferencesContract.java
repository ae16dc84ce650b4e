package com.jalvatra.geoopmobee.application;

/**
 * Keys of the user's stored preferences. FCM_TOKEN is the value of R.string.fcm_token_key, the key
 * under which the token is read when it is sent to the server.
 */
public final class UserPreferencesContract {
	public static final String FCM_TOKEN = "fcm_token_key";

	private UserPreferencesContract() {
	}
}
