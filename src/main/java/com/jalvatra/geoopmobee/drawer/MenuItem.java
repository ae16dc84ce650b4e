/*
 * Holds one drawer row: its label, the count shown beside it, the Intent to start and whether it
 * is a header or a line. Line items get the app's intent category added to their Intent when they
 * are built, so they need a non-null Intent, while headers are built with none. Selection is
 * stored only for items marked selectable.
 */
package com.jalvatra.geoopmobee.drawer;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.UIUtil;

public class MenuItem {
	
	/**
	 * These values double as the adapter's view types, so they must stay within 0 and 1 to match
	 * getViewTypeCount's 2.
	 */
	public static final int HEADER_ITEM=0;
	public static final int LINE_ITEM=1;
	
	public String label;
	public long count;
	public Intent intent;
	public int type;
	public boolean mSelected;
	
	public boolean isSelectable;
	
	public boolean isSelected() {
		return mSelected;
	}

	/**
	 * Calls on non-selectable items are ignored, so such items keep mSelected false unless the
	 * field is written directly.
	 */
	public void setSelected(boolean selected) {
		if(isSelectable)
		mSelected = selected;
	}

	public MenuItem(String label, int count, Intent intent,int type,boolean isSelectable) {
		this.label = label;
		this.intent = intent;
		if(type!=HEADER_ITEM)
		{
			String cat = UIUtil.getIntentCategory(GeoopApplication.instance());
			intent.addCategory(cat);
		}
		this.type = type;
		this.count = count;
		this.isSelectable=isSelectable;
	}
	
	public static MenuItem newHeaderItem(Context context,int resId,int count,boolean isSelectable)
	{
		return newHeaderItem(context.getString(resId), count,isSelectable);
	}
	
	public static MenuItem newHeaderItem(String label,int count,boolean isSelectable)
	{
		return new MenuItem(label, count, null, HEADER_ITEM,isSelectable);
	}
}
