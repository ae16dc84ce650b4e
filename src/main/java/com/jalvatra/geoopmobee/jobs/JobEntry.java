/*
 * Pairs a job id with a millisecond timestamp, taken either from the current time or parsed from
 * text such as "42,1000"; text with fewer than two comma parts or non-numeric parts throws.
 */
package com.jalvatra.geoopmobee.jobs;

import java.util.Calendar;

public class JobEntry {

    public long jobId;
    public long timeStamp;

    private JobEntry() {
    }

    public static JobEntry parse(String value) {
        String[] parts = value.split(",");
        JobEntry entry = new JobEntry();
        entry.jobId = Long.parseLong(parts[0]);
        entry.timeStamp = Long.parseLong(parts[1]);
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the job id only, so two entries for one job with different timestamps are
        // equal.
        if (o instanceof JobEntry) {
            return jobId == ((JobEntry) o).jobId;
        }
        return super.equals(o);
    }

    public JobEntry(long id) {
        Calendar calendar = Calendar.getInstance();
        jobId = id;
        timeStamp = calendar.getTimeInMillis();
    }
}
