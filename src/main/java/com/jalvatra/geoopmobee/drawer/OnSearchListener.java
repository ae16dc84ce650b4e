/*
 * Declares what a searchable screen provides, namely a URI, a search hint and a map flag, and the
 * callbacks it receives when a search starts, runs a query and finishes.
 */
package com.jalvatra.geoopmobee.drawer;

import android.net.Uri;
import android.widget.ListAdapter;

public interface OnSearchListener {
	
	public  Uri getUri();
	
	public boolean hasMap();
	
	public void onSearch(String query);
	
	public ListAdapter onSarchStarted();
	
	public String getSearchHint();

	public void onSearchFinished();
}
