package com.jalvatra.geoopmobee.utils;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@Instrumented
public class UtilNetwork {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Creates a new HttpURLConnection from the Specified URL string
	 * 
	 * @param urlString
	 *            URL as String
	 * @param readTimeout
	 *            Defines how long a read
	 *            Stream will wait for data or fail
	 * @return Configured URLConnection
	 * @throws IOException
	 */
	public static URLConnection getCustomURLConnection(String urlString,
			int readTimeout) throws IOException {

		URL url = new URL(urlString);
		URLConnection urlConnection = URLConnectionInstrumentation.openConnection(url.openConnection());

		// Timeouts are in milliseconds, so 30000 is 30 seconds to connect.
		urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
		urlConnection.setReadTimeout(readTimeout);
		// Only HTTP(S) connections follow redirects. HttpURLConnection still does not follow a
		// redirect between HTTP and HTTPS.
		if (urlConnection instanceof HttpURLConnection) {
			((HttpURLConnection) urlConnection).setInstanceFollowRedirects(true);
		}
		return urlConnection;
	}

	/**
	 * Creates a new HttpURLConnection from the Specified URL string
	 * 
	 * @param urlString
	 *            URL as String
	 * @return Configured URLConnection
	 * @throws IOException
	 */
	public static URLConnection getStandardURLConnection(String urlString)
			throws IOException {
		// Uses the default 30 second read timeout.
		return getCustomURLConnection(urlString, READ_TIMEOUT);
	}

}
