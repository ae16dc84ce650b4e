/*
 * Describes how a note is sent for edit, add or delete, and how the server's reply is read back
 * into a Note. getOperation maps operation 0, 1 or 2 to the op name. getSetterValues lists the tag
 * and value-key pairs for that operation, and some tags depend on the note's visit, parent, status
 * and type. parseResult scans a message element for a single note or a notes list and hands each
 * note element to NotesGetter.parse. ignoreAllNotesExceptThoseWithID must be set before parsing if
 * a notes-list reply is to yield a note.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.Note;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoteSetter extends ApiSetter<Note>{

	private static final String ROOT = "note";
	
	/**
	 * -1 means no id is set, so every note inside a notes list is dropped. Set it, for example to
	 * 42, to keep the list entry whose id is 42.
	 */
	public long ignoreAllNotesExceptThoseWithID = -1;
	
	
	
	public NoteSetter() {
		super(ROOT);
	}

	@Override
	public void checkForRequirements(IValues entity) {
		// TODO check for note specific requirements
	}

	@Override
	public ArrayList<String[]> getSetterValues(int operation, IValues values) {
		ArrayList<String[]> keyValueList = new ArrayList<String[]>();
		// Wraps the incoming values so the conditional tags below can test typed fields such as
		// visit id, parent id, status and note type.
		Note note = new Note(values);
		
		switch (operation) {

		// Edit sends the note's id key under the tag noteid, then the same fields that add sends.
		case 0: // edit
			
			keyValueList.add(new String[] { "noteid", "id" });
			// delfile is listed only when the note reports that its file should be deleted.
			if (note.isDeleteFile()) {
				keyValueList.add(new String[] { "delfile", "delfile" });
			}
			keyValueList.add(new String[] { "jobid", "jobid" });
			// job_users_id is sent only for a positive visit id; a visit id of 0 leaves the tag
			// out.
			if (note.getVisitId() > 0) {
				keyValueList.add(new String[] { "job_users_id",
						"job_users_id" });
			}
			keyValueList.add(new String[] { "sync_status",
					"sync_status" });
			keyValueList.add(new String[] { "mobiuserid", "mobiuserid" });

			keyValueList
					.add(new String[] { "time_start", "time_start" });

			keyValueList.add(new String[] { "description",
					"description" });
			keyValueList.add(new String[] { "note_type",
					"note_type" });
			keyValueList.add(new String[] { "invoice", "invoice" });
			keyValueList.add(new String[] { "status", "status" });
			keyValueList.add(new String[] { "geo_pay_email_channel",
					"geo_pay_email_channel" });
			keyValueList.add(new String[] { "geo_pay_sms_channel",
					"geo_pay_sms_channel" });
			keyValueList.add(new String[] { "geo_pay_add_fees",
					"geo_pay_add_fees" });
			keyValueList
					.add(new String[] { "barcode", "barcode" });
			// parentid needs both a positive parent id and DEFAULT status; a note with a parent
			// but any other status does not send it.
			if (note.getParentId() > 0
					&& note.getStatus() == Note.Status.DEFAULT) {
				keyValueList.add(new String[] { "parentid",
						"parentid" });
			}
			keyValueList.add(new String[] { "item_code", "item_code" });
			keyValueList.add(new String[] { "quantity", "quantity" });

			// NOTE adds file_type, TIME and TIMER add task_id and unit_cost, and PART adds
			// unit_cost only; any other type adds nothing more.
			switch (note.getNoteType()) {
			case NOTE:
				keyValueList.add(new String[] { "file_type",
						"file_type" });
				break;
			case TIME:
			case TIMER:
				keyValueList.add(new String[] { "task_id", "task_id" });
				keyValueList.add(new String[] { "unit_cost",
						"unit_cost" });
				break;
			case PART:
				keyValueList.add(new String[] { "unit_cost",
						"unit_cost" });
				break;
			}
			break;
		// Add builds the edit list without noteid and delfile, using the same conditions for
		// job_users_id, parentid and the type-specific tags.
		case 1: // add

			keyValueList.add(new String[] { "jobid", "jobid" });
			if (note.getVisitId() > 0) {
				keyValueList.add(new String[] { "job_users_id",
						"job_users_id" });
			}
			keyValueList.add(new String[] { "sync_status",
					"sync_status" });
			keyValueList.add(new String[] { "mobiuserid", "mobiuserid" });

			keyValueList
					.add(new String[] { "time_start", "time_start" });

			keyValueList.add(new String[] { "description",
					"description" });
			keyValueList.add(new String[] { "note_type",
					"note_type" });
			keyValueList.add(new String[] { "invoice", "invoice" });
			keyValueList.add(new String[] { "status", "status" });
			keyValueList.add(new String[] { "geo_pay_email_channel",
					"geo_pay_email_channel" });
			keyValueList.add(new String[] { "geo_pay_sms_channel",
					"geo_pay_sms_channel" });
			keyValueList.add(new String[] { "geo_pay_add_fees",
					"geo_pay_add_fees" });
			keyValueList
					.add(new String[] { "barcode", "barcode" });
			if (note.getParentId() > 0
					&& note.getStatus() == Note.Status.DEFAULT) {
				keyValueList.add(new String[] { "parentid", "parentid" });
			}
			keyValueList.add(new String[] { "item_code", "item_code" });
			keyValueList.add(new String[] { "quantity", "quantity" });
			switch (note.getNoteType()) {
			case NOTE:
				keyValueList.add(new String[] { "file_type",
						"file_type" });
				break;
			case TIME:
			case TIMER:
				keyValueList.add(new String[] { "task_id", "task_id" });
				keyValueList.add(new String[] { "unit_cost",
						"unit_cost" });
				break;
			case PART:
				keyValueList.add(new String[] { "unit_cost",
						"unit_cost" });
				break;
			}
			break;
		// Delete sends only the note id, the job id and the delete flag.
		case 2: // delete

			keyValueList.add(new String[] { "noteid", "id" });
			keyValueList.add(new String[] { "jobid", "jobid" });
			keyValueList
					.add(new String[] { "delete", "delete" });
			break;
		
		}

		// Any operation other than 0, 1 or 2 yields an empty list.
		return keyValueList;
	}

	@Override
	public Note parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
		Note parsedNote = null;
		// The reply must start on a message element, or require throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, "message");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// A direct note element sets the result; if more than one result is found, the last
			// note parsed wins.
			if (name.equals(ROOT)) {
				parsedNote = NotesGetter.parse(parser);
			} else if (name.equals(ROOT + "s")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String subName = parser.getName();
					if (subName.equals(ROOT)) {
						Note note = NotesGetter.parse(parser);
						// A listed note is kept only when an id is set and matches; if several
						// match, the last is returned.
						if (ignoreAllNotesExceptThoseWithID != -1) {
							if (note.getId() == ignoreAllNotesExceptThoseWithID) {
								parsedNote = note;
							}
						}
					} else {
						// Any other child of the notes list is skipped together with its content.
						skip(parser);
					}
				}
			} else {
				// Unknown children of message are skipped so the loop can reach the closing
				// message tag.
				skip(parser);
			}
		}
		return parsedNote;
	}

	@Override
	public String getOperation(int operation) {
		
		// Operation 0, and any value other than 1 or 2, maps to editnote.
		String result = "editnote";

		switch (operation) {
		case 1:
			result = "addnote";
			break;
		case 2:
			result = "delnote";
			break;
		}

		return result;
		
	}
}
