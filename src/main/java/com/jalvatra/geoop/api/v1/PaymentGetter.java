/*
 * Fetches paymenttypes.xml and turns each payment element inside the payments wrapper into a
 * Payment. getInstance starts on a payment start tag and copies every child tag name and text into
 * the Values the Payment was built around. It stops at the matching end tag.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Payment;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentGetter extends ApiGetter<Payment> {

	private static final String CHILD_ROOT = "payment";
	private static final String XML_URI = "paymenttypes.xml";

	public PaymentGetter(HashMap<String, String> valueList) {
		super(valueList, CHILD_ROOT);
	}

	@Override
	public Payment getInstance(KXmlParser parser)
			throws XmlPullParserException, IOException {
		// we are in the payment element
		Values values = new Values();
		Payment payment = new Payment(values);
		parser.require(XmlPullParser.START_TAG, null, CHILD_ROOT);
		// Children must be plain text elements; a nested child makes nextText throw.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			values.put(parser.getName(), parser.nextText());
		}
		// The walk must end exactly on the closing payment tag, or require throws
		// XmlPullParserException.
		parser.require(XmlPullParser.END_TAG, null, CHILD_ROOT);
		return payment;
	}

	@Override
	public String getRoot() {
		return "payments";
	}

	@Override
	public String getXmlUri() {
		return XML_URI;
	}
	
}
