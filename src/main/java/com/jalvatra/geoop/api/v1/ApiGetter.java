/*
 * Performs a blocking HTTP GET against a v1 endpoint in its constructor, then exposes the XML
 * response as an iterator of entities. The constructor builds the URL with credentials, opens the
 * possibly gzip-compressed stream and positions the parser on the first item. hasNext checks that
 * the parser sits on an item tag, and next builds the entity through the subclass's getInstance
 * and moves on. Failures at each stage are recorded in error rather than thrown, and the stream is
 * closed when iteration ends or something fails.
 */
package com.jalvatra.geoop.api.v1;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoop.api.ApiNotification;
import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.util.Ln;

/**
 * Fetches an xml document from the v1 API and reads it entry by entry.
 *
 * @param <TEntity> The type of the entities built from the response
 */
@Instrumented
public abstract class ApiGetter<TEntity> extends Getter<TEntity> {

    public final String LOG_TAG = getClass().getSimpleName();
    private InputStream resultStream;
    public KXmlParser parser;
    public String root;
    public GetterError error;
    /**
     * Tag name of each item in the response, checked on every hasNext and next.
     */
    private String childRoot;
    /**
     * Counts successful hasNext checks; used only in the success message.
     */
    private int mCount = 0;
    public String mRequestUrl = "";
    /**
     * Server time of the response in seconds, from its Date header; stays 0 if the header could
     * not be read.
     */
    private long timeStamp;

    /**
     * Get a uri from an API, and break it into IValues, make sure you
     * construct this class only from a worker thread
     *
     * @param params  The api params you want to send
     * @param aString the xml tag you want to grab data from
     */
    public ApiGetter(Map<String, String> params, String aString) {
        try {
            this.childRoot = aString;
            this.mRequestUrl = generateUri(params);
            HttpGet install = new HttpGet(mRequestUrl);

            HttpClient client = WebApi.getHttpClient();

            // keep the password out of the log
            String loggedUrl = mRequestUrl.replaceAll("password=[^&]*", "password=***");

            Log.d(LOG_TAG, "Request Start: " + loggedUrl + ", Method: " + "GET" + ", Headers: " + client.getParams());

            HttpResponse execute = ApacheInstrumentation.execute(client, install);
            setTimeStamp(execute);

            resultStream = execute.getEntity().getContent();

            Log.d(LOG_TAG, "Request Complete: " + loggedUrl);

            ApiStreamReader inputStream;

            if (Utils.isContentCompressed(execute.getAllHeaders())) {
                GZIPInputStream gzipStream = new GZIPInputStream(resultStream);
                inputStream = new ApiStreamReader(new InputStreamReader(gzipStream));
            } else {
                inputStream = new ApiStreamReader(new InputStreamReader(resultStream));
            }

            parser = new KXmlParser();
            parser.setInput(inputStream);
            parser.nextTag();
            root = parser.getName();

            // An error document is parsed into error, and the parser is not moved onto any item.
            if ("error".equals(root)) {
                setError(parser);
            } else if (getRoot() == null) {
                // no list root: the parser already sits on the first item
            } else {
                // With a list root, one more nextTag steps inside it onto the first item, e.g.
                // from <jobs> to the first <job>.
                parser.nextTag();
            }
        } catch (ClientProtocolException e1) {
            Log.e(LOG_TAG, e1.getMessage());
            error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e1.getMessage());
            releaseConnection();
        } catch (UnsupportedEncodingException e1) {
            Log.e(LOG_TAG, e1.getMessage());
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e1.getMessage());
            releaseConnection();
        } catch (IOException e) {
            error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
            Log.e(LOG_TAG, e.getMessage());
            releaseConnection();
        } catch (XmlPullParserException e2) {
            Log.d(LOG_TAG, e2.toString());
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e2.getMessage());
            releaseConnection();
        } catch (Exception e) {
            // A general exception is recorded as DATA_FORMAT only when the parser is not already
            // on the expected root tag; otherwise error keeps its earlier value.
            if (parser == null || parser.getName() == null || !parser.getName().equals(getRoot())) {
                error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
            }
            Log.d(LOG_TAG, e.toString());
            releaseConnection();
        }
    }

    /**
     * Generate a valid geoop uri which point to an api, return data
     * in xml (v1).
     *
     * @param params the request parameters
     * @return uri
     * @throws UnsupportedEncodingException
     */
    private String generateUri(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder anUriList = new StringBuilder();

        // The result is base URL, endpoint path and "?", followed by key=value& pairs in the map's
        // iteration order, e.g. ...?jobid=5& with a trailing ampersand.
        anUriList.append(GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW) + getXmlUri() + "?");
        StringBuilder aParamsBuilder = new StringBuilder();
        if (params == null) {
            params = new HashMap<String, String>();
        }

        // Logged-in credentials are added only when the caller passed neither username nor
        // password, and only the non-empty ones; when the caller gave a map, they are put into
        // that same map.
        if (!params.containsKey("username") && !params.containsKey("password")) {
            GeoopSession geoopSession = GeoopSession.getInstance();
            if (geoopSession != null) {
                LoggedUser loggedUser = geoopSession.getLoggedUser();
                if (loggedUser != null) {
                    String username = loggedUser.getUsername();
                    String password = loggedUser.getPassword();

                    if (!TextUtils.isEmpty(username))
                        params.put("username", username);
                    if (!TextUtils.isEmpty(password))
                        params.put("password", password);
                }
            }
        }

        if (params.entrySet().size() > 0) {
            for(Map.Entry<String, String> param : params.entrySet()) {
                String key = param.getKey();

                if (key.equals("password")) {
                    aParamsBuilder.append("password=").append(param.getValue()).append("&");
                } else {
                    // This branch URL-encodes the value as UTF-8, e.g. "a b" becomes "a+b"; the
                    // key is appended as given.
                    aParamsBuilder.append(key).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8")).append("&");
                }
            }
        }
        anUriList.append(aParamsBuilder.toString());
        return anUriList.toString();
    }

    /**
     * Called by next with the parser on an item's start tag; it reads the item and returns the
     * entity, and next advances from wherever it leaves the parser.
     */
    public abstract TEntity getInstance(KXmlParser parser)
            throws XmlPullParserException, IOException;

    /**
     * Name of the list element wrapping the items, or null when the response's root element is
     * itself the item.
     */
    public abstract String getRoot();

    /**
     * @return the uri you want to hit in the geoop server, it returns a xml
     */
    public abstract String getXmlUri();

    /**
     * Reads the error's children by position, not by name: the first child's text is the id, the
     * second's the message, and an optional notifications element may follow. If reading stops
     * early, id 0 and "Error from server" are kept; a non-numeric id throws NumberFormatException,
     * which this catch does not take.
     */
    private void setError(KXmlParser parser) {
        if (parser.getName().equals("error")) {
            int anId = 0;
            String aMessage = "Error from server";
            List<ApiNotification> aNotificationsList = null;

            try {
                parser.nextTag();
                anId = Integer.valueOf(parser.nextText());
                parser.nextTag();
                aMessage = parser.nextText();

                parser.nextTag();
                if ("notifications".equals(parser.getName())) {
                    aNotificationsList = ApiSetter.parseNotifications(parser);
                }
            } catch (IOException | XmlPullParserException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
            error = new GetterError(SetterResult.ResultCode.FROM_SERVER, anId, aMessage);
            error.setApiNotifications(aNotificationsList);
        }
    }

    @Override
    public GetterError getError() {
        return error;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public boolean hasNext() {
        boolean aCouldReadNextItem = false;
        try {

            if (!hasError()) {
                // Succeeds only if the parser is on a start tag named childRoot; hasNext does not
                // move the parser, so next must be called to advance.
                parser.require(XmlPullParser.START_TAG, null, childRoot);
                mCount++;
                aCouldReadNextItem = true;
            }

            // the stream stays open while there are items left
            if (aCouldReadNextItem)
                return aCouldReadNextItem;

        } catch (XmlPullParserException e) {
            // Reaching the list root's end tag also fails require; that case is recorded as
            // RESULT_OK with the count, e.g. "Successfully parsed data, 2 jobs", so getError
            // returns an object even after success and callers must check its code.
            if (!parser.getName().equals(getRoot())) {
                error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
            } else {
                error = new GetterError(SetterResult.ResultCode.RESULT_OK, 0, "Successfully parsed data, " + mCount + " " + getRoot());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
        } catch (Throwable e) {
            releaseConnection();
            throw e;
        }

        // Reached whenever no item is available, so the stream is closed as soon as iteration
        // ends.
        releaseConnection();
        return aCouldReadNextItem;
    }

    @Override
    public TEntity next() {
        try {
            if (hasError())
                return null;
            // Checked again so that next records DATA_FORMAT if the parser is not on an item.
            parser.require(XmlPullParser.START_TAG, null, childRoot);

            TEntity instance = getInstance(parser);

            // When getInstance leaves the parser on a tag named "result" it is not advanced;
            // otherwise nextTag moves to the next item or to the list's end tag.
            if (!"result".equals(parser.getName()))
                parser.nextTag();

            return instance;
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, e.getMessage());
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
            return null;
        }
    }

    /**
     * Closes the response stream if one was opened; close failures are only logged.
     */
    public void releaseConnection() {
        try {
            if (resultStream != null)
                resultStream.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed releasing connection, " + e.getMessage());
        }
    }

    private void setTimeStamp(HttpResponse execute) {
        try {
            // The Date header is converted from milliseconds to seconds by integer division, e.g.
            // 5250 ms gives 5; a missing header throws inside the try and leaves timeStamp at 0.
            timeStamp = Utils.getDateFromRFC1123DateString(execute.getHeaders(HTTP.DATE_HEADER)[0].getValue()).getTime() / 1000;
        } catch (Exception e) {
            Ln.e(e);
        }
    }
}
