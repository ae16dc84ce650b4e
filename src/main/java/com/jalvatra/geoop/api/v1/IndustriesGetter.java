/*
 * Reads the industries list: each <industry> element inside <industries> becomes one Industry
 * backed by a Values map of its child tags.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Industry;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IndustriesGetter extends ApiGetter<Industry> {

    private static final String ROOT = "industry";

    public IndustriesGetter(HashMap<String, String> params) {
        super(params, ROOT);
    }

    @Override
    public Industry getInstance(KXmlParser parser) throws XmlPullParserException, IOException {
        final Values values = new Values();
        final Industry industry = new Industry(values);

        parser.require(XmlPullParser.START_TAG, null, ROOT);

        // Worked example: <industry><id>3</id><name>Plumbing</name></industry> yields the values
        // id=3 and name=Plumbing; a child with nested elements makes nextText throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            values.put(parser.getName(), parser.nextText());
        }

        parser.require(XmlPullParser.END_TAG, null, ROOT);

        return industry;
    }

    @Override
    public String getRoot() {
        return "industries";

    }

    @Override
    public String getXmlUri() {
        return "industries.xml";
    }
}
