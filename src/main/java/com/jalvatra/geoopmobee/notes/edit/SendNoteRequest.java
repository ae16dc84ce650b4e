/*
 * Carries the username, password, op and note strings of a request whose XML root is postapi, each
 * written by Simple XML as a child element with the field's name. strict = false lets reading skip
 * unknown elements, and Serializable allows Java serialization.
 */
package com.jalvatra.geoopmobee.notes.edit;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "postapi", strict = false)
public class SendNoteRequest implements Serializable {

	public SendNoteRequest(String username, String password, String op,
			String note) {
		super();
		this.username = username;
		this.password = password;
		this.op = op;
		this.note = note;
	}

	@Element
	private String username;
	@Element
	private String password;
	@Element
	private String op;
	@Element
	private String note;

	public String getNote() {
		return note;
	}

	public String getOp() {
		return op;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
