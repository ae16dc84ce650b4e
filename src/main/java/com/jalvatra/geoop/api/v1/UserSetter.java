/*
 * Builds the field list for adding or editing a mobile user and reads back the user the server
 * returns. The task number drives both getSetterValues and getOperation: 1 means "addmobiuser"
 * with login and password fields, and any other value means "editmobiuser". parseResult accepts a
 * mobile_user element either directly under message or wrapped in mobileusers.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.User;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserSetter extends ApiSetter<User> {
	private static final String ROOT = "mobile_user";
	private static final String LOGIN = "login";
	private static final String PASS = "pass";

	public UserSetter() {
		super(ROOT);
	}

	@Override
	public ArrayList<String[]> getSetterValues(int task, IValues values) {

		// Worked counts: task 0 yields 10 pairs with the id first, task 1 yields 11 with login and
		// pass but no id, and any other task yields 9 with neither.
		ArrayList<String[]> result = new ArrayList<String[]>();
		// task 0 edits an existing user, task 1 adds a new one
		if (task == 0) {
			result.add(new String[] { "mobiuserid", "id" });
		}
		result.add(new String[] { "name_first", "name_first" });
		result.add(new String[] { "name_last", "name_last" });
		if (task == 1) {
			result.add(new String[] { LOGIN, LOGIN });
			result.add(new String[] { PASS, PASS });
		}
		// When image starts with "file", its value is copied into values under "media". This
		// changes the caller's values object and adds no pair to the returned list.
		if (values.getValue("image").startsWith("file")) {
			values.put("media", values.getValue("image"));
		}
		result.add(new String[] { "company", "company" });
		result.add(new String[] { "mobile", "mobile" });
		result.add(new String[] { "email", "email" });
		result.add(new String[] { "status", "status" });
		result.add(new String[] { "phone", "phone" });
		result.add(new String[] { "country_code", "country_code" });
		result.add(new String[] { "hourly_rate", "hourly_rate" });
		return result;
	}

	@Override
	public User parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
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
		// Any task other than 1 maps to the edit operation, not only 0.
		if (task == 1) {
			return "addmobiuser";
		} else {
			return "editmobiuser";
		}
	}

}
