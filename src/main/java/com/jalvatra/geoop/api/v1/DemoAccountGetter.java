/*
 * Fetches demo.xml instead of auth.xml, but reads the reply into a LoggedUser exactly as
 * AuthenticationGetter does.
 */
package com.jalvatra.geoop.api.v1;

import java.util.HashMap;

public class DemoAccountGetter extends AuthenticationGetter {

    private static final String XML_URI = "demo.xml";

    public DemoAccountGetter(HashMap<String, String> params) {
        super(params);
    }

    @Override
    public String getXmlUri() {
        return XML_URI;
    }

}
