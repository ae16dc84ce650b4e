/*
 * Sends one write operation to the server and turns the XML reply into a SetterResult. set builds
 * the request with getRequest, which puts the credentials, the op name from getOperation and the
 * fields chosen by getSetterValues into a postapi document. It posts that document as a multipart
 * form to postapi.php. getResultFromServer then reads the reply through an ApiStreamReader, and
 * parseServerResponse walks it, calling the subclass's parseResult for a successful message. The
 * open reply stream is kept in resultStream so that releaseConnection can close it after each set
 * call, and the static helpers parse message-only replies and notification lists for other classes
 * as well.
 */
package com.jalvatra.geoop.api.v1;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoop.api.ApiNotification;
import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.Setter;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import roboguice.util.Ln;

@Instrumented
public abstract class ApiSetter<T> extends Setter<T> {
    private static final String LOG_TAG = "ApiSetter";
    /**
     * The reply parsers in this class require the document element to be <result>, including
     * obtainID through parseServerResponse.
     */
    private static final String RESPONSE_ROOT = "result";

    /**
     * Name of the element that wraps the field tags inside postapi; null puts the fields directly
     * under postapi.
     */
    public final String mRoot;
    /**
     * Body stream of the latest response, held per instance so that releaseConnection can close it
     * from the finally block in set.
     */
    private InputStream resultStream;

    public ApiSetter(String root) {
        this.mRoot = root;
    }
    
    /**
     * This overload assumes a gzip-compressed body; set calls the three-argument form directly
     * when the headers show no compression.
     */
    private SetterResult<T> getResultFromServer(InputStream urlStream, String request) {
        return getResultFromServer(urlStream, request, true);
    }

    /**
     * Reads the id value from the server response.
     * 
     * @param reader
     *            The stream reader interface
     * @return The id the server responded with, or -1 if it cannot be
     *         determined
     * @throws XmlPullParserException
     * @throws IOException
     */
    private long obtainID(final Reader reader) throws IOException, XmlPullParserException {
        // Parses the reply on a separate parser so that the caller can reset the reader and parse
        // it again; it relies on parseServerResponse storing unknown child tags such as <value> as
        // plain values.
        final KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        parser.nextTag();
        final SetterResult<T> result = parseServerResponse(parser);
        long id = -1;
        // A missing <value> gives null, which parseLong rejects with NumberFormatException just as
        // it rejects non-numeric text, so both cases leave -1.
        try {
            final String value = result.getValue("value");
            id = Long.parseLong(value);
        } catch (final NumberFormatException e) {
            // Ignore
        }
        return id;
    }

    /**
     * Parses a server response that contains success/message values.
     * 
     * @param parser
     * @return A populated setter result instance
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static SetterResult<String> parseMessageResponse(final KXmlParser parser, String appid)
            throws XmlPullParserException, IOException {
        // The text of each child element is collected by tag name, and a later duplicate tag
        // overwrites an earlier one; a notifications child is parsed into a list instead.
        parser.require(XmlPullParser.START_TAG, null, RESPONSE_ROOT);
        final HashMap<String, String> values = new HashMap<String, String>();
        List<ApiNotification> nList = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("notifications".equals(parser.getName())) {
                nList = parseNotifications(parser);
            } else {
                values.put(parser.getName(), parser.nextText());
            }
        }

        parser.require(XmlPullParser.END_TAG, null, RESPONSE_ROOT);
        // Worked example: success "true" gives RESULT_OK, "FALSE" gives FROM_SERVER, and a missing
        // or other value stays DATA_FORMAT with the caller's appid as the text. In the first two
        // cases the server's message replaces appid, even when that message is null.
        SetterResult.ResultCode code = SetterResult.ResultCode.DATA_FORMAT;
        if ("true".equalsIgnoreCase(values.get("success"))) {
            code = SetterResult.ResultCode.RESULT_OK;
            appid = values.get("message");
        } else if ("false".equalsIgnoreCase(values.get("success"))) {
            code = SetterResult.ResultCode.FROM_SERVER;
            appid = values.get("message");
        }
        final SetterResult<String> result = new SetterResult<String>(code, 0, appid);
        result.setNotifications(nList);
        return result;

    }

    /**
     * Parse a single notification from the server response
     * 
     * @param parser
     *            Parser containing xml response
     * @return A notification object containing data from server response
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static ApiNotification parseNotification(final XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // A flat element: each child's text is stored under its tag name, and a child that has its
        // own child elements makes nextText throw.
        parser.require(XmlPullParser.START_TAG, null, "notification");
        final IValues values = new Values();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            values.put(parser.getName(), parser.nextText());
        }

        return new ApiNotification(values);
    }

    public static List<ApiNotification> parseNotifications(final XmlPullParser parser) throws XmlPullParserException,
            IOException {
        final List<ApiNotification> ret = new ArrayList<ApiNotification>();
        // Only elements named notification, in any letter case, become entries; an empty
        // notifications element yields an empty list, not null.
        parser.require(XmlPullParser.START_TAG, null, "notifications");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equalsIgnoreCase("notification")) {
                ret.add(parseNotification(parser));
            }
        }

        return ret;
    }

    /**
     * Parses xml values
     * 
     * @param parser
     *            parser containing server response
     * @param root
     *            string containing values key
     * @return Returns the text string
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String parseValue(KXmlParser parser, String root) throws XmlPullParserException, IOException {
        // Keeps the last text event seen before the first end tag, and returns an empty string
        // when the element has no text.
        parser.require(XmlPullParser.START_TAG, null, root);
        String ret = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                ret = parser.getText();
            }
        }
        return ret;
    }
    
    /**
     * Attempts to close the streaming connection to the server if possible
     */
    private void releaseConnection() {
        // resultStream is null when set failed before a response arrived; that case and any other
        // close error are caught and only logged.
        try {
            resultStream.close();
        } catch (final Exception e) {
            Log.d(LOG_TAG, "failed releasing connection");
        }
    }

    /**
     * 
     * @param values
     * @param index
     * @return A string representation of the request we are going to send to
     *         the server
     */
    public String getRequest(IValues values, int index) {
        // An empty return value means serialization failed; set checks for it and reports
        // DATA_FORMAT without contacting the server.
        String result = "";
        // Subclass hook called before anything is serialized; BaseKeyValueSetter and
        // DeleteDemoData leave it empty.
        checkForRequirements(values);
        final StringWriter writer = new StringWriter();

        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlSerializer serializer = factory.newSerializer();
            serializer.setOutput(writer);
            serializer.startTag("", "postapi");

            // Credentials are added only when a session and a logged user exist and both username
            // and password are non-empty; the username is URL-encoded, while the password is
            // written as it is.
            GeoopSession instance = GeoopSession.getInstance();
            if (instance != null) {
                LoggedUser loggedUser = instance.getLoggedUser();
                if (loggedUser != null) {
                    String username = loggedUser.getUsername();
                    String password = loggedUser.getPassword();
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        serializer.startTag("", "username").text(URLEncoder.encode(username,
                                "UTF-8")).endTag("", "username");
                        serializer.startTag("", "password").text(password).endTag("",
                                "password");
                    }

                }
            }

            serializer.startTag("", "op").text(getOperation(index)).endTag("", "op");
            if (mRoot != null) {
                serializer.startTag("", mRoot);
            }
            // Each pair is {tag name, key in values}: the value looked up with val[1] is
            // URL-encoded as UTF-8 and written under val[0], so "a b" goes out as a+b. Keys whose
            // value is null are left out.
            final ArrayList<String[]> operationValues = getSetterValues(index, values);
            for (final String[] val : operationValues) {
                String value = values.getValue(val[1]);
                if (value != null) {
                    value = URLEncoder.encode(value, "UTF-8");
                }
                // A unit cost of $0 arrives as an empty string and is sent as "null"
                boolean isUnitCost = val[0].equals("unit_cost");
                // Unlike every other key, unit_cost is written even when it is absent from values,
                // because a null lookup also ends up as the text "null".
                if(isUnitCost && TextUtils.isEmpty(value))
                	value = null;
                if (value != null || isUnitCost) {
                	value = value == null ? "null" : value;
                    serializer.startTag("", val[0]).text(value).endTag("", val[0]);
                }
            }
            if (mRoot != null) {
                serializer.endTag("", mRoot);
            }
            serializer.endTag("", "postapi");
            serializer.flush();

            result = writer.toString();
            writer.close();
        } catch (final XmlPullParserException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (final IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (final IllegalStateException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (final IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Parses server response containing xml values
     * 
     * @param parser
     *            Server response in xml format
     * @return SetterResult
     * @throws XmlPullParserException
     * @throws IOException
     */
    public SetterResult<T> parseServerResponse(final KXmlParser parser) throws XmlPullParserException, IOException {

        // Worked example:
        // <result><success>true</success><message>…</message><value>42</value></result> gives
        // RESULT_OK, the entity that parseResult builds from message, and the value "42".
        final SetterResult<T> result = new SetterResult<T>();

        parser.require(XmlPullParser.START_TAG, null, RESPONSE_ROOT);
        // Depends on document order: success must come before message, because otherwise ok is
        // still false when message is reached and its content is read as error text.
        boolean ok = false;
        // Each branch must leave the parser on its child's end tag so that next() moves on to the
        // following sibling; whitespace and other non-start events are skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("success")) {
                // the result value
                ok = "true".equalsIgnoreCase(parser.nextText());

                result.setCode(ok ? SetterResult.ResultCode.RESULT_OK : SetterResult.ResultCode.FROM_SERVER);
            } else if (name.equals("message")) {
                // on success the message holds the result entity, otherwise an error text
                if (ok) {
                    result.setEntity(parseResult(parser));
                } else {
                    result.setMessage(parseValue(parser, "message"));
                }

            } else if (name.equalsIgnoreCase("notifications")) {
                final List<ApiNotification> nList = parseNotifications(parser);
                result.setNotifications(nList);
            } else {
                // Any other child, such as the <value> that obtainID reads, is kept as text under
                // its tag name.
                result.setValue(name, parser.nextText());
            }

        }

        return result;

    }

    @Override
    public SetterResult<T> set(IValues values, int index) {
        final String request = getRequest(values, index);
        SetterResult<T> result;
        if (request.length() == 0) {
            result = new SetterResult<T>(SetterResult.ResultCode.DATA_FORMAT, 0, "Error creating request Uri");
        } else {
            try {
                final String url = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW);
                Ln.d(LOG_TAG + " Request Start: " + url);
                // The endpoint is the WWW server base URL plus postapi.php, and the XML request
                // goes in the multipart field named content.
                final HttpPost httpPost = new HttpPost(url + "postapi.php");

                final MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                mpEntity.addPart("content", new StringBody(request));
                final String media = values.getValue("media");
                if ((media != null) && (media.length() > 0) && media.startsWith("file")) {
                    final URL mUrl = new URL(media);
                    final File file = new File(mUrl.getFile());

                    if (file.exists()) {
                        mpEntity.addPart("media", new FileBody(file));
                    }
                }

                httpPost.setEntity(mpEntity);

                HttpClient httpClient = WebApi.getHttpClient();
                HttpResponse response;
                if (!(httpClient instanceof HttpClient)) {
				    response = httpClient.execute(httpPost);
				} else {
				    response = ApacheInstrumentation.execute(httpClient, httpPost);
				}
				
                // Compression is judged from the response headers: a gzip body is unzipped before
                // parsing, and any other body is read as it is.
                final boolean isGzip = Utils.isContentCompressed(response.getAllHeaders());

                resultStream = response.getEntity().getContent();

                if (isGzip) {
                    result = getResultFromServer(resultStream, request);
                } else {
                    result = getResultFromServer(resultStream, request, false);
                }
                Ln.d(LOG_TAG + " Request Complete: " + url);
            } catch (final ClientProtocolException e) {
                Log.e(LOG_TAG, e.getMessage());
                result = new SetterResult<T>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0,
                        "Could not complete request to server");
            } catch (final IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                result = new SetterResult<T>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0,
                        "Could not complete request to server");
            } catch (final Exception e) {
                // Any other failure also reports COMMUNICATION_PROBLEM, but carries the request
                // XML as its text instead of a fixed message.
                Log.e(LOG_TAG, e.getMessage());
                result = new SetterResult<T>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, request);
            } finally {
                // Runs on success and on failure alike, after getResultFromServer has finished
                // reading the body.
                releaseConnection();
            }
        }
        return result;
    }
    
    /**
     * Returns {tag name, values key} pairs for the given operation index; getRequest passes the
     * same index to getOperation.
     */
    abstract public ArrayList<String[]> getSetterValues(int index, IValues values);

    /**
     * Called with the parser on <message> only after success was true; the returned entity is
     * stored in the result.
     */
    public abstract T parseResult(KXmlParser parser) throws XmlPullParserException, IOException;

    abstract public void checkForRequirements(IValues values);

    abstract public String getOperation(int index);

    /**
     * Skips the element the parser is on, with all nested elements, by counting start and end
     * tags. For <a><b/></a> the depth goes 1, 2, 1, 0 and the parser stops on </a>. Throws
     * IllegalStateException if the parser is not on a start tag.
     */
    public void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
    
    /**
     * The body is wrapped in an ApiStreamReader so that the raw reply can be attached to the
     * result whatever the outcome.
     */
    private SetterResult<T> getResultFromServer(InputStream urlStream, String request, boolean gzip) {
        SetterResult<T> result = null;
        ApiStreamReader rdr = null;
        try {
            if (gzip) {
                final GZIPInputStream unzip = new GZIPInputStream(urlStream);
                rdr = new ApiStreamReader(new InputStreamReader(unzip));
            } else {
                rdr = new ApiStreamReader(new InputStreamReader(urlStream));
            }
            // The large mark limit lets reset rewind to the start after obtainID has read into the
            // reply; the reset before parsing also relies on this mark.
            rdr.mark(500000000);
            // For a NoteSetter the reply is read twice: first for the id in <value>, which sets
            // ignoreAllNotesExceptThoseWithID when one is found, and then in full below.
            if (this instanceof NoteSetter) {
                final long id = obtainID(rdr);
                rdr.reset();
                if (id != -1) {
                    ((NoteSetter) this).ignoreAllNotesExceptThoseWithID = id;
                }
            }

            rdr.reset();
            final KXmlParser parser = new KXmlParser();
            parser.setInput(rdr);

            parser.nextTag();
            result = parseServerResponse(parser);

        } catch (final ClientProtocolException e) {
            // I/O failures map to COMMUNICATION_PROBLEM, while XML and other failures map to
            // DATA_FORMAT, each carrying the exception message.
            Log.e(LOG_TAG, e.getMessage());
            result = new SetterResult<T>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
        } catch (final IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            result = new SetterResult<T>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
        } catch (final XmlPullParserException e) {
            Log.e(LOG_TAG, e.getMessage());
            result = new SetterResult<T>(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            result = new SetterResult<T>(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
        }

        // result can still be null here only when a parseServerResponse override returned null.
        if (result == null) {
            result = new SetterResult<T>(SetterResult.ResultCode.DATA_FORMAT, 0, "Cannot parse response from server");
        }

        // The raw reply text is present only if the reader was created, and it is empty when
        // logging was off; the request XML is always attached, so callers can inspect both sides.
        if (rdr != null) {
            result.setValue("response", rdr.getResponse());
        }
        result.setValue("request", request);
        return result;
    }
}
