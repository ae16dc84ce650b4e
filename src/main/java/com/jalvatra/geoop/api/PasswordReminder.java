package com.jalvatra.geoop.api;

public interface PasswordReminder {
	
	/**
	 * Trigger reset password flow for the specified username and email.
	 * 
	 * @param username - user name;
	 * @param email - user email;
	 * @return Indication result, as well as an error message if available.
	 */
	public SetterResult<String> resetPassword(String username, String email);
	
	/**
	 * Set new password for the specified reset password token.
	 * 
	 * @param newPass - new password;
	 * @param token - token that was sent to the user;
	 * @param username - user name;
	 * @return Indication result, as well as an error message if available.
	 */
	public SetterResult<String> changePassword(String newPass, String token, String username);
	
	
}
