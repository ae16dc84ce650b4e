/*
 * Extends ListView to watch its SectionsAdapter's data changes, adding or removing a
 * non-selectable loading footer, and draws a pinned header view over the rows after the children
 * on every draw. Setting a SectionsAdapter moves the observer off any previous one before
 * registering it; any other adapter is handed to ListView unchanged.
 */
package com.jalvatra.geoopmobee.sectionlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of a SectionsAdapter that keeps the header of the section at its top pinned while the
 * list scrolls, and shows a loading view at its end while further pages are expected.
 */
public class SectionsListView extends ListView {

	private View pinnedHeader;
	private View loadingView;
	/**
	 * Tracks whether loadingView is attached as a footer, so it is added once and removed once
	 * rather than on every change.
	 */
	private boolean loadingShown;
	private SectionsAdapter adapter;

	private final DataSetObserver pagingObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateLoadingView();
		}
	};

	public SectionsListView(Context context) {
		super(context);
	}

	public SectionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	public void setLoadingView(View view) {
		loadingView = view;
		updateLoadingView();
	}

	public void setAdapter(SectionsAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(pagingObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(pagingObserver);
		super.setAdapter(adapter);
		updateLoadingView();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof SectionsAdapter) {
			setAdapter((SectionsAdapter) adapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	private void updateLoadingView() {
		if (loadingView == null || adapter == null) {
			return;
		}
		// The footer is shown while the adapter expects another page, that is after getNextPage
		// and before notifyNoMorePages; it is added with no data and as not selectable.
		if (adapter.isLoadingMorePages() && !loadingShown) {
			addFooterView(loadingView, null, false);
			loadingShown = true;
		} else if (!adapter.isLoadingMorePages() && loadingShown) {
			removeFooterView(loadingView);
			loadingShown = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeader == null || adapter == null || adapter.getCount() == 0) {
			return;
		}
		// Header views above the adapter rows are subtracted so position indexes the adapter: with
		// one header view and first visible position 3, the pinned header shows adapter row 2.
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		adapter.configurePinnedHeader(pinnedHeader, position, 255);
		// Measured at the list's full width and its own natural height on each draw, since
		// configurePinnedHeader may have changed its content.
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
		drawChild(canvas, pinnedHeader, getDrawingTime());
	}
}
