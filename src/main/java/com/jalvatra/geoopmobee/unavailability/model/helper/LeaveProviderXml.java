/*
 * Downloads an XML document from a URL and walks it with an XmlPullParser, producing one
 * Unavailibility for each leaves element. Each leaves start tag creates a new object, and its
 * category_name, description and id children fill it. The matching end tag appends the object to
 * the result. The call blocks while the network read and parsing run, and any failure in opening
 * the stream or parsing is rethrown as an unchecked RuntimeException.
 */
package com.jalvatra.geoopmobee.unavailability.model.helper;

import android.util.Xml;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Unavailibility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

@Instrumented
public class LeaveProviderXml {
    /**
     * Element names are matched ignoring case. parse fills only id, category name and description,
     * so the other fields of each result stay null.
     */
    public static final String ID = "id";
    public static final String CATEGORY_NAME = "category_name";
    public static final String DESCRIPTION = "description";
    public static final String END_AT = "end_at";
    public static final String START_AT = "start_at";
    public static final String STAFF_ID = "staff_id";
    public static final String LEAVE_CATEGORY_ID = "leave_category_id";
    public static final String DELETED = "deleted";
    public static final String STAFF_NAME = "staff_name";

    private static final String ITEM = "leaves";

    public static List<Unavailibility> parse(String url) {
        List<Unavailibility> leaveProviders = new ArrayList<Unavailibility>();
        XmlPullParser xmlPullParser = Xml.newPullParser();

        Unavailibility unavailibility = null;

        InputStream inputStream = null;

        try
        {
            // The connection is wrapped for monitoring before its stream is read. An opening
            // failure is rethrown at once, before the parser is involved.
            inputStream = URLConnectionInstrumentation.openConnection(new URL(url).openConnection()).getInputStream();
        }catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
        try {
            // A null encoding lets the parser detect the encoding from the document itself.
            xmlPullParser.setInput(inputStream, null);
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.END_TAG:
                        // Names compare ignoring case, so LEAVES also closes an item.
                        if (xmlPullParser.getName().equalsIgnoreCase(ITEM))
                        {
                            leaveProviders.add(unavailibility);
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();

                        if (name.equalsIgnoreCase(ITEM))
                        {
                            // Child elements must follow a leaves start tag; one that appears
                            // first meets a null object, throws, and surfaces as a
                            // RuntimeException.
                            unavailibility = new Unavailibility();
                        }
                        else if (name.equalsIgnoreCase(CATEGORY_NAME))
                        {
                            // nextText consumes the text and leaves the parser on this element's
                            // end tag. The END_TAG branch then ignores that tag because its name
                            // is not leaves.
                            unavailibility.setCategoryName(xmlPullParser.nextText());
                        }
                        else if (name.equalsIgnoreCase(DESCRIPTION))
                        {
                            // Only the description is trimmed; id and category name keep any
                            // surrounding whitespace.
                            unavailibility.setDescription(xmlPullParser.nextText().trim());
                        }
                        else if (name.equalsIgnoreCase(ID))
                        {
                            unavailibility.setId(xmlPullParser.nextText());
                        }
                }
                event = xmlPullParser.next();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The stream is closed whether parsing succeeded or threw. A close failure is only
            // printed, so it never replaces the result or the parse exception.
            if(inputStream != null)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return leaveProviders;
    }
}
