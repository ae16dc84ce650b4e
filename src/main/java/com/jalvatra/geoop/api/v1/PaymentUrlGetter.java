/*
 * Produces a URL that carries a note request instead of sending the request. set builds the XML
 * through the inherited getRequest, using the field list from getSetterValues and the op name
 * addnote. It appends that XML to the WWW server address after postapi.php?content=. The result is
 * returned as RESULT_OK straight away; parseResult and checkForRequirements are not called on that
 * path.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentUrlGetter extends ApiSetter<String> {

	public PaymentUrlGetter() {
		super("note");
	}

	@Override
	public ArrayList<String[]> getSetterValues(int operation, IValues values) {
		ArrayList<String[]> valuesList = new ArrayList<String[]>();
		Note note = new Note(values);
		// {key,getKey}
		switch (operation) {
		// There is no break, so operation 0 adds noteid and possibly delfile, then continues into
		// case 1 and collects all of its fields as well.
		case 0:
			valuesList.add(new String[] { "noteid", "id" });
			if (note.isDeleteFile()) {
				valuesList.add(new String[] { "delfile", "delfile" });
			}
		case 1:
			valuesList.add(new String[] { "jobid", "jobid" });
			valuesList.add(new String[] { "mobiuserid", "mobiuserid" });
			valuesList.add(new String[] { "time_start", "time_start" });
			valuesList.add(new String[] { "description",
					"description" });
			valuesList.add(new String[] { "note_type",
					"note_type" });
			valuesList
					.add(new String[] { "invoice", "invoice" });
			valuesList.add(new String[] { "status", "status" });

			// parentid is listed only for operation 1 on a DEFAULT-status note; an edit that falls
			// through from case 0 never sends it.
			if (operation == 1
					&& note.getStatus() == Note.Status.DEFAULT) {
				valuesList.add(new String[] { "parentid",
						"parentid" });
			}
			// NOTE adds file_type and PART adds item_code, quantity and unit_cost. Other types
			// take the branches below.
			switch (note.getNoteType()) {
			case NOTE:
				valuesList.add(new String[] { "file_type",
						"file_type" });
				break;
			case PART:
				valuesList.add(new String[] { "item_code",
						"item_code" });
				valuesList.add(new String[] { "quantity",
						"quantity" });
				valuesList.add(new String[] { "unit_cost",
						"unit_cost" });
				break;
			// TIME and TIMER have no break, so after task_id and unit_cost they continue into
			// PAYMENT and also list item_code and quantity.
			case TIME:
			case TIMER:
				valuesList.add(new String[] { "task_id",
						"task_id" });
				valuesList.add(new String[] { "unit_cost",
						"unit_cost" });
			case PAYMENT:
				valuesList.add(new String[] { "item_code",
						"item_code" });
				valuesList.add(new String[] { "quantity",
						"quantity" });
				break;
			}
			break;

		// Delete sends only the note id, the job id and the delete flag; any other operation
		// number yields an empty list.
		case 2:
			valuesList.add(new String[] { "noteid", "id" });
			valuesList.add(new String[] { "jobid", "jobid" });
			valuesList.add(new String[] { "delete", "delete" });
			break;
		}

		return valuesList;
	}

	@Override
	public SetterResult<String> set(IValues entity, int operation) {
		String url = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW);
		String request = getRequest(entity, operation);
		// The finished URL travels as the result's value, with result code RESULT_OK, 0 and an
		// empty message.
		return new SetterResult<String>(url + "postapi.php?content=" + request, SetterResult.ResultCode.RESULT_OK, 0,
				"");
	}

	@Override
	public String getOperation(int operation) {
		// The op name is addnote for every operation, even when getSetterValues built the edit or
		// delete field list.
		return "addnote";
	}

	@Override
	public String parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return parser.nextText();
	}

	@Override
	public void checkForRequirements(IValues entity) {

	}

}
