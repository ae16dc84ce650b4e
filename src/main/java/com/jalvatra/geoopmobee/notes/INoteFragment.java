/*
 * Implemented by host activities; the note fragments cast their activity to it to read, replace
 * and save the shared note.
 */
package com.jalvatra.geoopmobee.notes;

import com.jalvatra.geoopmobee.api.v2.models.Note;

public interface INoteFragment {

	public Note getNote();

	public void noteModified(Note note);

	public void saveNote(boolean finish, boolean checkIfEmpty);

	public void saveVisible(boolean visible);

	public void setNote(Note parseDataCreateNote);

	public void showAttachment();

}
