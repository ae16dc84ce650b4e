/*
 * Mutable holder for one NoteList, set and read through its accessors and printed by toString.
 */
package com.jalvatra.geoop.api;

public class NoteWrapper {
	private NoteList notes;

	public NoteList getNotes() {
		return notes;
	}

	public void setNotes(NoteList notes) {
		this.notes = notes;
	}

	@Override
	public String toString() {
		return "ClassPojo [notes = " + notes + "]";
	}
}
