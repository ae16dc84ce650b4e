/*
 * Pairs an image resource id with a text in two public fields.
 */
package com.jalvatra.geoopmobee.notes.adapters;

public class LineItem {
	public int mImageResId;
	public String mText;

	public LineItem(int imageResId, String text) {
		mImageResId = imageResId;
		mText = text;
	}
}
