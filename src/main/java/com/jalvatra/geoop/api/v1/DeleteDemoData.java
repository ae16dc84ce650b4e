/*
 * Requests the deleteDemoData operation with no fields and reads the reply as a message-only
 * response.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.SetterResult;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteDemoData extends ApiSetter<String> {

    public DeleteDemoData() {
        // Passes an empty root rather than null, so getRequest still runs its root start-tag and
        // end-tag steps, with an empty name.
        super("");
    }

    @Override
    public ArrayList<String[]> getSetterValues(int index, IValues values) {
        return new ArrayList<String[]>();
    }

    @Override
    public String parseResult(KXmlParser parser) throws XmlPullParserException, IOException {
        return "";

    }

    @Override
    public SetterResult<String> parseServerResponse(KXmlParser parser) throws XmlPullParserException, IOException {
        // Replaces entity parsing entirely, so parseResult is never reached here. The result text
        // is the server's message when success is true or false, and empty otherwise.
        return ApiSetter.parseMessageResponse(parser, "");
    }

    @Override
    public void checkForRequirements(IValues values) {
        // Nothing
    }

    @Override
    public String getOperation(int index) {
        return "deleteDemoData";
    }

}
