/*
 * Getter for documents.xml whose reply is read as a setter-style result rather than as a list of
 * items.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoop.api.SetterResult;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentManager extends ApiGetter<SetterResult<Note>> {

    private static final String XML_URI = "documents.xml";

    public DocumentManager(HashMap<String, String> params) {
        super(params, null);
    }

    @Override
    public SetterResult<Note> getInstance(KXmlParser parser) throws XmlPullParserException, IOException {
        // Returns null; the reply is read through create instead.
        return null;
    }

    public SetterResult<Note> create() throws XmlPullParserException, IOException {
        // Hands the inherited parser to a new NoteSetter, so the reply is parsed by NoteSetter's
        // response rules and comes back as a SetterResult of Note.
        return new NoteSetter().parseServerResponse(parser);
    }

    @Override
    public String getRoot() {
        return null;
    }

    @Override
    public String getXmlUri() {
        return XML_URI;
    }

}
