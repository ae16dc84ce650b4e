/*
 * Wraps an array of Note behind a getter and setter; toString prints "null" when unset.
 */
package com.jalvatra.geoop.api;

public class NoteList {
	private Note[] note;

	public Note[] getNote() {
		return note;
	}

	public void setNote(Note[] note) {
		this.note = note;
	}

	@Override
	public String toString() {
		return "ClassPojo [note = " + java.util.Arrays.toString(note) + "]";
	}
}
