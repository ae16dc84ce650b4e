/*
 * Builds a sendsms request that sends the message text plus whichever job, mobile user and
 * customer ids are positive. Operation numbers are ignored, no root element name is given, and the
 * reply's text content is returned as the result.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class SendSMSSetter extends ApiSetter<String> {

	public SendSMSSetter() {
		super(null);
	}

	@Override
	public ArrayList<String[]> getSetterValues(int operation, IValues values) {
		ArrayList<String[]> keyValueList = new ArrayList<String[]>();
		keyValueList.add(new String[]{"message","message"});
		// Each id tag is included only for a value above zero. For example, jobid 12 with
		// customerid 0 sends message and jobid only.
		if(values.getValueAsLong("jobid") > 0)
			keyValueList.add(new String[]{"jobid","jobid"});
		if(values.getValueAsLong("mobiuserid") > 0)
			keyValueList.add(new String[]{"mobiuserid","mobiuserid"});
		if(values.getValueAsLong("customerid") > 0)
			keyValueList.add(new String[]{"customerid","customerid"});
		return keyValueList;
	}

	@Override
	public void checkForRequirements(IValues entity) {

	}


	@Override
	public String getOperation(int operation) {
		return "sendsms";
	}

	@Override
	public String parseResult(KXmlParser parser) throws XmlPullParserException, IOException {
		// The text of the current reply element is returned unchanged.
		return parser.nextText();
	}

}
