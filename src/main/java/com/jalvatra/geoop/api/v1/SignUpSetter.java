/*
 * Sends a provision request built from twelve personal, company and location fields, and reads
 * back a mobile_user element as a LoggedUser. getSetterValues returns the same list for every
 * operation, with each tag named like the key it reads. parseResult scans the message reply, hands
 * mobile_user to AuthenticationGetter.parse and skips everything else.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.LoggedUser;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignUpSetter extends ApiSetter<LoggedUser> {

	public SignUpSetter() {
		super(null);
	}

	@Override
	public ArrayList<String[]> getSetterValues(int operation, IValues values) {
		ArrayList<String[]> keyValueList = new ArrayList<String[]>();
		keyValueList.add(new String[]{"name_first","name_first"});
		keyValueList.add(new String[]{"name_last","name_last"});
		keyValueList.add(new String[]{"mobile","mobile"});
		keyValueList.add(new String[]{"password","password"});
		keyValueList.add(new String[]{"email","email"});
		keyValueList.add(new String[]{"company","company"});
		keyValueList.add(new String[]{"country_code","country_code"});
		keyValueList.add(new String[]{"gps_long","gps_long"});
		keyValueList.add(new String[]{"gps_lat","gps_lat"});
		keyValueList.add(new String[]{"industry_id","industry_id"});
		keyValueList.add(new String[]{"mobile_staff_range","mobile_staff_range"});
		keyValueList.add(new String[]{"timezone","timezone"});
		return keyValueList;
	}

	@Override
	public void checkForRequirements(IValues entity) {

	}

	@Override
	public LoggedUser parseResult(KXmlParser parser) throws XmlPullParserException, IOException {
		// The reply must begin on a message element, or require throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, "message");
		LoggedUser parsedUser = null;
		// The loop ends at the closing message tag; text and other non-start events between
		// children are passed over.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("mobile_user")) {
				// If several mobile_user elements appear, the last one is returned; if none
				// appears, the result is null.
				parsedUser = AuthenticationGetter.parse(parser);
			} else {
				// Other children are skipped along with their content so the parser stays in step
				// with the message element.
				skip(parser);
			}
		}

		return parsedUser;
	}

	@Override
	public String getOperation(int operation) {
		// Every operation number maps to provision.
		return "provision";
	}

}
