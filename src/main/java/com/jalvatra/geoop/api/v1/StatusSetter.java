/*
 * Sends an "editstatus" request carrying a single status field and turns the server's reply into a
 * User. getSetterValues supplies the field pair and getOperation the operation name. parseResult
 * walks the reply and takes a mobile_user element found either directly under message or inside a
 * mobileusers wrapper, handing it to UsersGetter.parse.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.User;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusSetter extends ApiSetter<User> {
	private static final String ROOT = "mobile_user";

	public StatusSetter() {
		super(ROOT);
	}

	@Override
	public ArrayList<String[]> getSetterValues(int task, IValues values) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		// The task number is ignored, so every call yields this one pair.
		result.add(new String[] { "status", "status" });
		return result;
	}

	@Override
	public User parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
		// Stays null if no mobile_user element appears; if several appear, the last one parsed
		// wins.
		User result = null;
		String tag;
		parser.require(XmlPullParser.START_TAG, null, "message");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			tag = parser.getName();
			if (tag.equals(ROOT)) {
				result = UsersGetter.parse(parser);
			} else {
				if (tag.equals("mobileusers")) {
					// The inner loop stops at the END_TAG of mobileusers, after which the outer
					// loop resumes until message closes.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						if (parser.getName().equals(ROOT)) {
							result = UsersGetter.parse(parser);
						} else {
							skip(parser);
						}
					}
				} else {
					skip(parser);
				}
			}
		}
		return result;
	}

	@Override
	public void checkForRequirements(IValues values) {

	}

	@Override
	public String getOperation(int task) {
		return "editstatus";
	}

}
