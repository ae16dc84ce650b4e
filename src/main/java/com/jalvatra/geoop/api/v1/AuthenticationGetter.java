/*
 * Reads the login reply into a LoggedUser. next checks that the parser is on <mobile_user>, parse
 * walks its children, and failures are recorded as a GetterError instead of being thrown. Plain
 * children become text values, while a <tasks> child is expanded into task entries parsed by
 * TasksGetter.
 */
package com.jalvatra.geoop.api.v1;

import android.util.Log;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.LoggedUser;
import com.jalvatra.geoop.api.SetterResult;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthenticationGetter extends ApiGetter<LoggedUser> {

    private static final String ROOT = "mobile_user";

    public AuthenticationGetter(HashMap<String, String> params) {
        super(params, ROOT);
    }

    private static final String XML_URI = "auth.xml";

    @Override
    public LoggedUser getInstance(KXmlParser parser) throws XmlPullParserException, IOException {
        return parse(parser);
    }

    @Override
    public String getRoot() {
        return null;
    }

    @Override
    public String getXmlUri() {
        return XML_URI;
    }

    @Override
    public LoggedUser next() {
        // Returns null without touching the parser when an earlier step has recorded an error.
        if (hasError()) return null;

        LoggedUser ret = null;
        try {
            parser.require(XmlPullParser.START_TAG, null, ROOT);
            ret = getInstance(parser);
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, e.getMessage());
            // XML problems map to DATA_FORMAT and I/O problems to COMMUNICATION_PROBLEM; the
            // connection is released in either case.
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            error = new GetterError(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 0, e.getMessage());
        } finally {
            releaseConnection();
        }

        return ret;
    }

    public static LoggedUser parse(KXmlParser parser) throws XmlPullParserException, IOException {
        final Values entity = new Values();
        final LoggedUser user = new LoggedUser(entity);

        parser.require(XmlPullParser.START_TAG, null, ROOT);

        // nextTag skips whitespace between children and stops at </mobile_user>; non-whitespace
        // text at that point makes it throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            if (name.equals("tasks")) {
                // Every child of tasks must be a task element: any other tag stops this loop, and
                // the require below then throws.
                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("task")) {
                    user.getTasks().add(TasksGetter.parse(parser));
                }
                parser.require(XmlPullParser.END_TAG, null, "tasks");
            } else {
                entity.put(name, parser.nextText());
            }
        }

        parser.require(XmlPullParser.END_TAG, null, ROOT);

        return user;
    }
}
