/*
 * Builds one postapi XML request that uploads a batch of locations and returns the reply's text.
 * getRequest writes the user's credentials when a session and a logged-in user both exist. It then
 * writes an op tag from getOperation, and one location element for each entry of the list given to
 * the constructor. getSetterValues picks the child tags of each location. The same three tags are
 * tried on every location, and empty or "0" values are left out.
 */
package com.jalvatra.geoop.api.v1;

import android.util.Log;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.Location;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LocationsSetter extends ApiSetter<String>{
	
	private static final String TAG = LocationsSetter.class.getSimpleName();
	
	/**
	 * Held as the given reference, so changes made to the list before getRequest runs show up in
	 * the request.
	 */
	private final List<Location> mLocations;
	
	public LocationsSetter(List<Location> locations) {
		super("locations");
		mLocations = locations;
	}
	
	@Override
	public String getRequest(IValues entity, int operation) {
		StringWriter writer = new StringWriter();
		// Every exception below is logged and swallowed, so on a serializer failure the caller
		// gets this placeholder string instead of an exception.
		String xmlRequest = "empty";
		try {
			XmlSerializer xml = XmlPullParserFactory.newInstance()
					.newSerializer();
			xml.setOutput(writer);
			xml.startTag("", "postapi");
			GeoopSession session = GeoopSession.getInstance();
			// Both checks must pass for the username and password tags to appear; otherwise the
			// request goes out with only op and the location data.
			if (session != null) {
				LoggedUser user = session.getLoggedUser();
				if (user != null) {
					String username = user.getUsername();
					String password = user.getPassword();
					xml.startTag("", "username").text(URLEncoder.encode(username, "UTF-8")).endTag("", "username");
					xml.startTag("", "password").text(password)
							.endTag("", "password");
				}
			}
			String operationName = getOperation(operation);
			xml.startTag("", "op").text(operationName).endTag("", "op");

			// mRoot is inherited from ApiSetter; when it is null, no wrapper is written and the
			// location elements sit directly under postapi.
			if ( mRoot != null) {
				xml.startTag("", mRoot);
			}
			Log.d(TAG, "root is: " + mRoot);
			// add all values
			List<String[]> keyValueList = getSetterValues(operation, entity);
			// An empty list still produces a complete request that has no location elements.
			for (Location location : mLocations) {
				xml.startTag("", "location");
				// all values are simple text	
				for (String[] keyValue : keyValueList) {
					String value = location.getValues().getValue(keyValue[1]);
					// Missing values and the exact string "0" are both skipped. For example,
					// gps_lat "0", gps_long "174.7" and time "1200" write only gps_long and time.
					if (value != null && !value.equals("0")) {
						Log.d(TAG, "Adding: " + keyValue[0] + "-"+keyValue[1]+ "= " + entity.getValue(keyValue[1]));
						xml.startTag("", keyValue[0]).text(value).endTag("",
								keyValue[0]);
					}
				}
				xml.endTag("", "location");
			}

			if (mRoot != null) {
				xml.endTag("", mRoot);
			}

			xml.endTag("", "postapi");
			// Flushing must come before toString, or output still buffered in the serializer would
			// be missing from the request string.
			xml.flush();
			xmlRequest = writer.toString();
			writer.close();
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		return xmlRequest;
	}

	@Override
	public String getOperation(int operation) {
		return "locations";
	}

	@Override
	public ArrayList<String[]> getSetterValues(int operation, IValues entity) {
		ArrayList<String[]> keyValueList = new ArrayList<String[]>();
		
		keyValueList.add(new String[]{"gps_lat","gps_lat"});
		keyValueList.add(new String[]{"gps_long", "gps_long"});
		keyValueList.add(new String[]{"time","time"});
		
		return keyValueList;
	}

	@Override
	public void checkForRequirements(IValues entity) {
		
	}

	@Override
	public String parseResult(KXmlParser parser)
			throws XmlPullParserException, IOException {
		// The text content of the current reply element is returned unchanged.
		return parser.nextText();
	}

}
