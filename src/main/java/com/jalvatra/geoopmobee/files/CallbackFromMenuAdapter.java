/*
 * Single-method callback through which the index of a clicked item is reported.
 */
package com.jalvatra.geoopmobee.files;

public interface CallbackFromMenuAdapter {

	void itemClicked(int index);
	
}
