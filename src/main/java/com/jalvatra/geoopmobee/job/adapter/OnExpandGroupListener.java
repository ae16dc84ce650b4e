/*
 * Callback pair reporting which group position was expanded or hidden.
 */
package com.jalvatra.geoopmobee.job.adapter;

public interface OnExpandGroupListener {
	void onExpand(int groupPosition);

	void onHide(int groupPosition);
}
