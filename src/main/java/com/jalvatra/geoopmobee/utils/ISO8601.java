/*
 * Formats dates as ISO 8601 text in UTC without milliseconds. Any result that shows its offset as
 * "+00…" instead of "Z" is passed through ISO8601Corrector. The application bug tracker is
 * notified only when the corrector finds a fault it could not trim.
 */
package com.jalvatra.geoopmobee.utils;

import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import roboguice.util.Ln;

public class ISO8601 {

    private static final String DEFAULT_ERROR_STRING = "";

    private static final DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis();

    private static String correctJodaISO8601Errors(String suspectTimeStamp) {

        ISO8601Corrector fixMeIfYouCan = new ISO8601Corrector();
        String theFixedTimeStamp = new String(suspectTimeStamp);
        theFixedTimeStamp = fixMeIfYouCan.fixUp(theFixedTimeStamp);

        // A fix that failed only by throwing is not reported, because anyUnfixedErrors ignores
        // generalException; fixUp then returns the input unchanged.
        if (fixMeIfYouCan.anyErrors() && fixMeIfYouCan.anyUnfixedErrors()) {
            GeoopApplication.getBugTraker().logAndSendInfo("ME-925: couldn't fix buggy timestamp:(" + suspectTimeStamp + "):" + fixMeIfYouCan.whatWasFixedWhatWasBroken());
        }

        return theFixedTimeStamp;
    }


    public static String toString(final Date date) {
        // A null date gives the empty string, which toString(DateTime) also returns when
        // formatting throws.
        if (date == null) return DEFAULT_ERROR_STRING;

        return toString(new DateTime(date));
    }

    public static String toString(final DateTime dateTime) {
        String result = DEFAULT_ERROR_STRING;
        try {
            result = dtf.print(dateTime.withZone(DateTimeZone.UTC));

            // Only results lacking "Z" and containing "+00" are corrected; any other offset text
            // is returned as printed.
            if (!result.contains("Z") && result.contains("+00")) {
                result = correctJodaISO8601Errors(result);
            }

        } catch (Exception e) {
            Ln.e(e);
        }
        return result;
    }


}
