/*
 * Holds an email and the sendToMobile flag of a password change request; both are fixed at
 * construction and only read afterwards.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public class PasswordChangeRequest {

	private String _email;
	private boolean _sendToMobile;

	public PasswordChangeRequest(String email, boolean sendToMobile) {
		_email = email;
		_sendToMobile = sendToMobile;
	}
	
	public String getEmail() {
		return _email;
	}

	public boolean shouldSendToMobile() {
		return _sendToMobile;
	}

}
