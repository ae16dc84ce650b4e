/*
 * Setter that sends every entry of the given values, using its key as both the tag name and the
 * lookup key. The entries go directly under postapi because the root is null, and the message text
 * is returned as the result. Subclasses supply only the operation name.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValue;
import com.jalvatra.geoop.api.IValues;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseKeyValueSetter extends ApiSetter<String> {

    public BaseKeyValueSetter() {
        super(null);
    }

    @Override
    public ArrayList<String[]> getSetterValues(int index, IValues values) {
        final ArrayList<String[]> ret = new ArrayList<String[]>();
        for (final IValue value : values) {
            ret.add(new String[] { value.getKey(), value.getKey() });
        }

        return ret;
    }

    @Override
    public String parseResult(final KXmlParser parser) throws XmlPullParserException, IOException {
        // On success the text of the message element is the result; nested elements inside message
        // make nextText throw.
        return parser.nextText();
    }

    @Override
    public void checkForRequirements(IValues values) {
        // Nothing
    }

}
