/*
 * Builds the XML body for a create_barcode_report call. The caller passes the job, note and signer
 * values, and the constructor adds the logged-in user's URL-encoded credentials and the fixed op
 * value. Simple XML writes all of these under a postapi root.
 */
package com.jalvatra.retrofit2.barcodereport;

import android.util.Log;

import com.jalvatra.geoopmobee.application.GeoopSession;

import java.io.Serializable;
import java.net.URLEncoder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "postapi", strict = false)
public class BarcodeReportRequest implements Serializable {

    @Element
    public String base_job_id,
    note_ids,
    signature_signer,
            username,
            password,
            op;

    public BarcodeReportRequest(String note_ids,
                                String base_job_id, String signature_signer) {
        try {
            this.base_job_id = base_job_id;
            this.note_ids = note_ids;
            this.signature_signer = signature_signer;

            // If the session lookup or the encoding throws, the catch logs the exception and the
            // fields not yet set, including op, stay null.
            username = URLEncoder.encode(GeoopSession.getInstance().getLoggedUser().getUsername(), "UTF-8");
            password = URLEncoder.encode(GeoopSession.getInstance().getLoggedUser().getPassword(), "UTF-8");
            op = "create_barcode_report";
        } catch (Exception e) {
            Log.e("encoding", e.toString());
        }

    }
}
