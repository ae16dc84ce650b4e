/*
 * Supplies the URI, selection, selection arguments and sort order for a job-list query.
 */
package com.jalvatra.geoopmobee.jobs;

import android.net.Uri;

public interface JobListFilterProvider {

	public abstract Uri getUri();

	public String getSelection();

	public String[] getSelectionArgs();

	public String getOrderBy();

}
