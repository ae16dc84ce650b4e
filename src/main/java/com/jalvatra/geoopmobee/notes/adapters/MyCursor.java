/*
 * Subclasses CursorTreeAdapter around a group cursor, but every override returns null or has an
 * empty body. As a result it provides no child cursors and creates or binds no group or child
 * views.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;

public class MyCursor extends CursorTreeAdapter {

	public MyCursor(Cursor cursor, Context context) {
		super(cursor, context);
	}

	@Override
	public Cursor getChildrenCursor(Cursor groupCursor) {
		// Returning null tells CursorTreeAdapter that the group has no children.
		return null;
	}

	@Override
	public View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {

	}

	@Override
	public View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		
	}
}
