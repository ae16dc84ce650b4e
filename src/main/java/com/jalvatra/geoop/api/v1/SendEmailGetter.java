/*
 * Reads the single result element sent back for a request to email.xml and turns it into a
 * SetterResult through ApiSetter.parseMessageResponse. next replaces the base iteration with one
 * read that requires the parser to sit on a result start tag. Instead of throwing, it records XML
 * errors as DATA_FORMAT and I/O errors as COMMUNICATION_PROBLEM in the inherited error field.
 */
package com.jalvatra.geoop.api.v1;

import android.util.Log;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.SetterResult;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * processes the email.xml result
 */
public class SendEmailGetter extends ApiGetter<SetterResult<String>> {
	
	private static final String XML_URI = "email.xml";
	
	public SendEmailGetter(HashMap<String, String> values ) {
		super(values, "result");
	}
	
	@Override
	public SetterResult<String> getInstance(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return ApiSetter.parseMessageResponse(parser, mRequestUrl);
	}


	@Override
	public SetterResult<String> next() {
		// Once an error has been recorded, every later call returns null without reading the
		// parser.
		if (hasError()) {
			return null;
		}
		SetterResult<String> instance = null;
		try {
			// If the current event is not a result start tag, require throws here and the call
			// records a DATA_FORMAT error.
			parser.require(KXmlParser.START_TAG, null, "result");
			instance = getInstance(parser);
			if (instance == null) {
				Log.d(LOG_TAG, "getInstance returned null");
			}
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, e.getMessage());
			error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
		} catch (IOException e) {

			Log.e(LOG_TAG, e.getMessage());
			error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0,
					e.getMessage());
		}
		// Null is returned either when parsing failed or when parseMessageResponse itself returned
		// null; check hasError to tell these apart.
		return instance;
	}

	@Override
	public String getRoot() {
		// With a null root there is no wrapper, so the result element is read directly.
		return null;
	}

	@Override
	public String getXmlUri() {
		return XML_URI;
	}
}
