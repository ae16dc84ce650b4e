/*
 * Builds the XML body for a send_payment_request call. The constructor fills the URL-encoded
 * credentials and op from the session, and the caller sets payment_id and description afterwards.
 */
package com.jalvatra.retrofit2.geopay;

import android.util.Log;

import com.jalvatra.geoopmobee.application.GeoopSession;

import java.io.Serializable;
import java.net.URLEncoder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "postapi", strict = false)
public class ResendGeoPayRequest implements Serializable {

    @Element
    public String username,
            password,
            op;

    @Element
    public long payment_id;

    @Element
    public String description;

    public ResendGeoPayRequest() {
        // An exception here is only logged, and the fields not yet set stay null.
        try {
            username = URLEncoder.encode(GeoopSession.getInstance().getLoggedUser().getUsername(), "UTF-8");
            password = URLEncoder.encode(GeoopSession.getInstance().getLoggedUser().getPassword(), "UTF-8");
            op = "send_payment_request";
        } catch (Exception e) {
            Log.e("encoding", e.toString());
        }
    }
}
