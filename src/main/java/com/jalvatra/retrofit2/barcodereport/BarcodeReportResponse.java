/*
 * Maps a Simple XML result element and exposes only media and note_id; because strict is false,
 * unknown elements are skipped.
 */
package com.jalvatra.retrofit2.barcodereport;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "result", strict = false)
public class BarcodeReportResponse {
    /**
     * Required, so a result without a success element fails to parse.
     */
    @Element(name = "success", required = true)
    private Boolean success;

    @Element(name = "message", required = false)
    private String message;

    @Element(name = "note_id", required = false)
    private String note_id;

    @Element(name = "media", required = false)
    private String media;

    public String getMedia() {
        return media;
    }

    public String getNote_id() {
        return note_id;
    }

    public void setMedia(String media) {
        this.media = media;
    }
}
