/*
 * Repairs timestamps of the form date "T" time "+" offset in which the day, the minute or the
 * offset has extra characters. Surplus leading characters are dropped only when every one of them
 * is '0'. fixUp splits the text at the first 'T' and the first '+', runs the pieces through
 * rebuildDate, rebuildTime and repairTimeZone, and joins them again. Each step records whether its
 * part was too long and whether it was trimmed; the query methods read those flags and
 * generalException after fixUp has run.
 */
package com.jalvatra.geoopmobee.utils;

import roboguice.util.Ln;

public class ISO8601Corrector {
    public static final int DAY = 0;
    public static final int MINUTE = 1;
    public static final int TIMEZONE = 2;
    /**
     * Flags are indexed by DAY, MINUTE and TIMEZONE and are never reset, so a reused instance
     * keeps the faults of earlier calls.
     */
    public boolean[] DETECTED_FAULTS = {false, false, false};
    public boolean[] FIXED_FAULTS = {false, false, false};
    public String generalException = null;



    private String rebuildDate(String dateString) {
        String[] dateComponents = dateString.split("-");

        // Day "007" has length 3, so one character is surplus; it is '0', giving "07". Day "107"
        // is flagged but kept, and FIXED_FAULTS[DAY] stays false. Fewer than three '-' parts
        // throws, and fixUp catches it.
        if (dateComponents[2].length() > 2) {
            Ln.d("Bad DAY found: " + dateComponents[2]);
            DETECTED_FAULTS[DAY] = true;
            int lengthDiff = dateComponents[2].length() - 2;
            if (verifyZeroesAtStart(dateComponents[2], lengthDiff)) {
                dateComponents[2] = removeLeadingCharacters(lengthDiff, dateComponents[2]);
                FIXED_FAULTS[DAY] = true;
            } else {
                Ln.d("Unsafe to repair wisely.");
            }
        }

        String repairedDateString = dateComponents[0] + "-" + dateComponents[1] + "-" + dateComponents[2];
        return repairedDateString;
    }

    private String rebuildTime(String timeString) {
        String[] dateComponents = timeString.split(":");

        // Minute "0045" has two surplus characters, both '0', giving "45". The time needs three
        // ':' parts, or indexing throws.
        if (dateComponents[1].length() > 2) {
            Ln.d("Bad MINUTES found" + dateComponents[1]);
            DETECTED_FAULTS[MINUTE] = true;
            int lengthDiff = dateComponents[1].length() - 2;
            if (verifyZeroesAtStart(dateComponents[1], lengthDiff)) {
                dateComponents[1] = removeLeadingCharacters(lengthDiff, dateComponents[1]);
                FIXED_FAULTS[MINUTE] = true;
            } else {
                Ln.d("Unsafe to repair wisely.");
            }
        }

        String repairedString = dateComponents[0] + ":" + dateComponents[1] + ":" + dateComponents[2];
        return repairedString;
    }

    private String removeLeadingCharacters(int howMany, String str) {
        return str.substring(howMany, str.length());
    }

    private String repairTimeZone(String timezone) {
        // Offsets may be four characters long: "000100" loses its two leading zeros to become
        // "0100".
        if (timezone.length() > 4) {
            DETECTED_FAULTS[TIMEZONE] = true;
            Ln.d("Bad TIMEZONE found:" + timezone);
            int lengthDiff = timezone.length() - 4;
            if (verifyZeroesAtStart(timezone, lengthDiff)) {
                timezone = removeLeadingCharacters(lengthDiff, timezone);
                FIXED_FAULTS[TIMEZONE] = true;
            } else {
                Ln.d("Unsafe to repair wisely.");
            }
        }

        return timezone;
    }

    private boolean verifyZeroesAtStart(String str, int howMany) {
        for (int i = 0; i < howMany; i++) {
            // 0x30 is the character '0'. howMany is always the excess over the allowed length, so
            // it never exceeds str's length.
            if (str.charAt(i) != 0x30) return false;
        }
        return true;
    }

    public boolean anyErrors() {
        // Uses non-short-circuit OR; a caught exception alone also counts as an error.
        return DETECTED_FAULTS[DAY] | DETECTED_FAULTS[MINUTE] | DETECTED_FAULTS[TIMEZONE] | generalException != null;
    }

    /**
     * True only when some part was flagged too long but not trimmed; generalException is not
     * considered.
     */
    public boolean anyUnfixedErrors() {
        for (int i = 0; i < DETECTED_FAULTS.length; i++)
            if (DETECTED_FAULTS[i] && FIXED_FAULTS[i] == false)
                return true;

        return false;
    }

    public String fixUp(String suspectTimeStamp) {
        Ln.d("\n\nSuspect Timestamp  ");
        Ln.d(suspectTimeStamp);

        String fixedTimeStamp = null;

        try {
            String dateExtract;
            String timeExtract;
            String timezoneExtract;

            int positionOfT = suspectTimeStamp.indexOf('T');
            // indexOf gives -1 when a character is missing, for example with a negative offset.
            // The substring calls then throw, and the catch returns the input unchanged.
            int positionOfPlus = suspectTimeStamp.indexOf('+');

            //Extract, rebuild & repair
            dateExtract = rebuildDate(new String(suspectTimeStamp.substring(0, positionOfT)));
            timeExtract = rebuildTime(new String(suspectTimeStamp.substring(positionOfT + 1, positionOfPlus)));
            // Splitting on the escaped '+' takes the text between the first and any second plus
            // sign.
            timezoneExtract = repairTimeZone(suspectTimeStamp.split("\\+")[1]);

            fixedTimeStamp = dateExtract + "T" + timeExtract + "+" + timezoneExtract;
            Ln.d("Final timestamp    " + fixedTimeStamp);

        } catch (Exception e) {
            generalException = e.getMessage();
            return suspectTimeStamp;
        }
        return fixedTimeStamp;
    }


    /**
     * Detected part names come first, then fixed part names, then any exception message; the text
     * always ends with ", Fixed:".
     */
    public String whatWasFixedWhatWasBroken() {
        String buildRepairStatus = "Found at fault:";

        if (DETECTED_FAULTS[DAY])
            buildRepairStatus += "day ";

        if (DETECTED_FAULTS[MINUTE])
            buildRepairStatus += "minute ";

        if (DETECTED_FAULTS[TIMEZONE])
            buildRepairStatus += "timezone ";

        if (FIXED_FAULTS[DAY])
            buildRepairStatus += "day ";

        if (FIXED_FAULTS[MINUTE])
            buildRepairStatus += "minute ";

        if (FIXED_FAULTS[TIMEZONE])
            buildRepairStatus += "timezone ";

        if (generalException != null)
            buildRepairStatus += "General exception:" + generalException;


        buildRepairStatus += ", ";
        buildRepairStatus += "Fixed:";

        return buildRepairStatus;
    }

}
