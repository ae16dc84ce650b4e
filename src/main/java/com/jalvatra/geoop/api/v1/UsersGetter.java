/*
 * Reads mobile_user elements into User objects, flattening each child's text into one Values map
 * keyed by tag name. StatusSetter and UserSetter call the static parse on their replies, and
 * getInstance uses it for each item of the mobileusers list.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.User;

import java.io.IOException;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UsersGetter extends ApiGetter<User> {
	private final static String XML_URI = "mobileusers.xml";
	private final static String ROOT = "mobile_user";

	public UsersGetter(Map<String, String> data) {
		super(data, ROOT);
	}

	public static User parse(KXmlParser parser)
			throws XmlPullParserException, IOException {
		Values userValues = new Values();
		User user = new User(userValues);
		String tag;
		parser.require(XmlPullParser.START_TAG, null, ROOT);
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			tag = parser.getName();
			// Children of location are stored in the same map as top-level fields. A location
			// child with the same name as another field overwrites it or is overwritten, depending
			// on which comes later.
			if (tag.equals("location")) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					userValues.put(parser.getName(), parser.nextText());
				}
				parser.require(XmlPullParser.END_TAG, null, "location");
				// Skips nextText, because the parser already sits on the END_TAG of location.
				continue;
			}
			userValues.put(tag, parser.nextText());

		}
		parser.require(XmlPullParser.END_TAG, null, ROOT);
		return user;
	}

	@Override
	public User getInstance(KXmlParser parser) throws XmlPullParserException, IOException {
		return parse(parser);
	}

	@Override
	public String getRoot() {
		return "mobileusers";
	}

	@Override
	public String getXmlUri() {
		return XML_URI;
	}
}
