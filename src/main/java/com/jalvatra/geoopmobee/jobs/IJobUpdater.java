/*
 * Host-activity contract that owns the edited job and reports the form mode.
 */
package com.jalvatra.geoopmobee.jobs;

import com.jalvatra.geoopmobee.api.v2.models.Job;

public interface IJobUpdater {
    Job getJob();
    void updateJob(Job job);
    int getMode();
}
