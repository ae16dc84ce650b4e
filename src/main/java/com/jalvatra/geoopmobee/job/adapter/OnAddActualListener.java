/*
 * Callback interface that receives the Note for an actual being added.
 */
package com.jalvatra.geoopmobee.job.adapter;

import com.jalvatra.geoopmobee.api.v2.models.Note;

public interface OnAddActualListener {
	void onAddActual(Note note);
}
