/*
 * Fetches notes from the server and turns each note element into a Note. parse is static so that
 * NoteSetter can reuse it on setter replies. It stores each child tag's name and text in the
 * Values the Note was built around. getXmlUri chooses notes.xml for users whose permissions allow
 * viewing notes, and inotes.xml for everyone else.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotesGetter extends ApiGetter<Note>{

	private static final String ROOT = "note";
	private static final String XML_URI = "notes.xml";
	private static final String XML_URI_My_Notes = "inotes.xml";

	public NotesGetter(HashMap<String, String> values) {
		super(values, ROOT);
	}

	public static Note parse(KXmlParser parser) throws XmlPullParserException,
			IOException {
		Values values = new Values();
		Note parsedNote = new Note(values);
		parser.require(XmlPullParser.START_TAG, null, ROOT);
		// Each child must be a flat text element, because nextText throws if a child has nested
		// tags. The loop ends at the closing note tag, which require then checks.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			values.put(parser.getName(), parser.nextText());
		}
		parser.require(XmlPullParser.END_TAG, null, ROOT);
		return parsedNote;
	}

	@Override
	public String getXmlUri() {
		// Precondition: a session with a logged-in user must exist whenever the URI is requested.
		LoggedUser loggedUser = GeoopSession.getInstance().getLoggedUser();
		if (loggedUser.getPermissions().getCanViewNotes()) {
			return XML_URI;
		} else {
			return XML_URI_My_Notes;
		}
	}

	@Override
	public Note getInstance(KXmlParser parser) throws XmlPullParserException, IOException {
		return parse(parser);
	}

	@Override
	public String getRoot() {
		// notes is the list wrapper, and each entry inside it is a note element read by
		// getInstance.
		return "notes";
	}
}
