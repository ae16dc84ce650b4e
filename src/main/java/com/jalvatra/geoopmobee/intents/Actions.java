/*
 * Holds the intent action string used to request editing a job.
 */
package com.jalvatra.geoopmobee.intents;

public interface Actions {

	public static final String ACTION_EDIT_JOB = "com.jalvatra.geoopmobee.edit_job";
}
