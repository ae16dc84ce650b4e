/*
 * Sends a "validateNewUserField" request built from whatever keys the caller put into values.
 * parseServerResponse reads the reply through parseMessageResponse rather than through
 * parseResult.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValue;
import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.SetterResult;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateFieldSetter extends ApiSetter<String> {

	public ValidateFieldSetter() {
		super(null);
	}

	@Override
	public ArrayList<String[]> getSetterValues(int task, IValues values) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		// Each present key maps to itself. With Values, keys whose value was empty were already
		// removed by put, so they produce no pair.
		for (IValue value : values) {
			result.add(new String[] { value.getKey(), value.getKey() });
		}
		return result;
	}

	@Override
	public String parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return "";
	}

	@Override
	public void checkForRequirements(IValues values) {

	}

	@Override
	public String getOperation(int task) {
		return "validateNewUserField";
	}

	@Override
	public SetterResult<String> parseServerResponse(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return parseMessageResponse(parser, "");
	}

}
