/*
 * Static entry point of the API layer: each factory method builds a fresh getter or setter for one
 * server operation, and getHttpClient configures the HTTP client with timeouts and default
 * headers. The public static fields TIMEZONE, USER_AGENT and KEEP_ALIVE are read each time
 * getHttpClient runs, so changes affect only clients created afterwards. manageDocument differs
 * from the other factories by running its DocumentManager at once and returning the result.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.Industry;
import com.jalvatra.geoop.api.Location;
import com.jalvatra.geoop.api.LoggedUser;
import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoop.api.Part;
import com.jalvatra.geoop.api.PasswordReminder;
import com.jalvatra.geoop.api.Payment;
import com.jalvatra.geoop.api.Setter;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.Task;
import com.jalvatra.geoop.api.User;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebApi {

	public static final String VERSION = "2.0.1";

	/**
	 * Sent as the value of the timezone header, passed through unchanged.
	 */
	public static String TIMEZONE = "0";

	/**
	 * Setting this to null leaves the user agent unset and also drops every default header built
	 * in getHttpClient.
	 */
	public static String USER_AGENT = "GeoOP Client (android)";

	public static boolean KEEP_ALIVE = true;

	public static final String POSTAPI_URL = "postapi.php";

	private static File logDir;


	public static Getter<LoggedUser> createDemoAccount(
			HashMap<String, String> parameters) {
		return new DemoAccountGetter(parameters);
	}

	public static Setter<String> deleteDemoData() {
		return new DeleteDemoData();
	}

	public static Getter<LoggedUser> getAuthenticationGetter(
			HashMap<String, String> parameters) {
		return new AuthenticationGetter(parameters);
	}

	public static HttpClient getHttpClient() {
		// The system property is process-wide, so each call changes it for all code that reads it,
		// not only for this client.
		System.setProperty("http.keepAlive", String.valueOf(KEEP_ALIVE));
		HttpParams httpParams = new BasicHttpParams();
		// Redirects are not followed, so a redirect reply reaches the caller as it is.
		httpParams.setParameter("http.protocol.handle-redirects", false);
		// Both the connect and the read timeout are 90 * 1000 = 90000 ms, that is, 90 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams,
				90 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 90 * 1000);
		HttpClient client = new DefaultHttpClient(httpParams);

		if (USER_AGENT != null) {
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					USER_AGENT);
			// A HashSet keeps one of each header but no set order. Besides timezone, the set
			// carries the notification language, X-Version from VERSION, and gzip and deflate as
			// accepted encodings.
			Set<BasicHeader> timezoneHeader = new HashSet<BasicHeader>();
			timezoneHeader.add(new BasicHeader("timezone", TIMEZONE));
			timezoneHeader.add(new BasicHeader("geoop-notifications",
					"language=en"));
			timezoneHeader.add(new BasicHeader("X-Version", VERSION));
			timezoneHeader.add(new BasicHeader("Accept-Encoding",
					"gzip, deflate"));
			client.getParams().setParameter(ClientPNames.DEFAULT_HEADERS,
					timezoneHeader);
		}
		return client;
	}

	public static Getter<Industry> getIndustriesGetter(
			HashMap<String, String> parameters) {
		return new IndustriesGetter(parameters);
	}

	public static Setter<String> getLocationsSetter(List<Location> locations) {
		return new LocationsSetter(locations);
	}

	public static File getLogDir() {
		return logDir;
	}

	public static Getter<SetterResult<String>> getLogoutGetter(
			Map<String, String> classData) {
		return new LogOutGetter(classData);
	}

	public static Setter<Note> getNoteSetter() {
		return new NoteSetter();
	}

	public static Getter<Note> getNotesGetter(HashMap<String, String> parameters) {
		return new NotesGetter(parameters);
	}

	public static Getter<Part> getPartsGetter(HashMap<String, String> parameters) {
		return new PartsGetter(parameters);
	}

	public static PasswordReminder getPasswordReminder() {
		return new ApiPasswordReminder();
	}

	public static Setter<String> getPaymentURLSetter() {
		// The setter returned here is a PaymentUrlGetter instance, used through the Setter
		// interface.
		return new PaymentUrlGetter();
	}

	public static Getter<Payment> getPaymentsGetter(
			HashMap<String, String> parameters) {
		return new PaymentGetter(parameters);
	}

	public static Setter<String> getSMSSetter() {
		return new SendSMSSetter();
	}

	public static Setter<LoggedUser> getSignUpSetter() {
		return new SignUpSetter();
	}

	public static Setter<User> getStatusSetter() {
		return new StatusSetter();
	}

	public static Getter<Task> getTasksGetter() {
		return new TasksGetter();
	}

	public static Setter<User> getUserSetter() {
		return new UserSetter();
	}

	public static Getter<User> getUsersGetter(Map<String, String> parameters) {
		return new UsersGetter(parameters);
	}

	public static Setter<String> getValidateFieldSetter() {
		return new ValidateFieldSetter();
	}

	public static SetterResult<Note> manageDocument(
			HashMap<String, String> parameters) throws Exception {
		// Exceptions from the constructor or from create propagate to the caller, as the throws
		// Exception clause allows.
		DocumentManager dm = new DocumentManager(parameters);
		return dm.create();
	}

	public static Getter<SetterResult<String>> sendEmail(HashMap<String, String> parameters) {
		return new SendEmailGetter(parameters);
	}
}
