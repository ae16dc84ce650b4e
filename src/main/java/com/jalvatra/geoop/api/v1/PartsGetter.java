/*
 * Fetches parts.xml and converts each part element inside the parts wrapper into a Part. parse
 * expects the parser on a part start tag and copies each child's tag name and text into the Values
 * the Part was built around. It must finish on the matching closing part tag, or require throws.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Part;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PartsGetter extends ApiGetter<Part> {

	private static final String ROOT = "part";
	private static final String XML_URI = "parts.xml";

	public PartsGetter(HashMap<String, String> values) {
		super(values, ROOT);
	}

	private static Part parse(KXmlParser parser) throws XmlPullParserException,
			IOException {
		Values values = new Values();
		Part parsedPart = new Part(values);
		parser.require(XmlPullParser.START_TAG, null, ROOT);
		// This works only for flat children: nextText throws XmlPullParserException when a child
		// has its own child tags.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			values.put(parser.getName(), parser.nextText());
		}
		parser.require(XmlPullParser.END_TAG, null, ROOT);
		return parsedPart;
	}

	@Override
	public String getXmlUri() {
		return XML_URI;
	}

	@Override
	public Part getInstance(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return parse(parser);
	}

	@Override
	public String getRoot() {
		// Wrapper element that holds the part entries.
		return "parts";
	}

}
