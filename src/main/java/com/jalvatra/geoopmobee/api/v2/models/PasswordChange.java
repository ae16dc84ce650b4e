/*
 * Holds the confirmation code, email and new password of a password change; the constructor sets
 * them once, and getters only read them.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public class PasswordChange {

	private String _confirmCode;
	private String _email;
	private String _password;
	public PasswordChange(String confirm, String email, String password) {
		_confirmCode = confirm;
		_email = email;
		_password = password;
	}
	
	public String getConfirmCode() {
		return _confirmCode;
	}

	public String getEmail() {
		return _email;
	}

	public String getPassword() {
		return _password;
	}

}
