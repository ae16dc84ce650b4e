/* Stand-in for com.solvolix.android.ui.ScrollView (no served jar; written from the app's calls): a container of
 * pages, one shown at a time, that a horizontal swipe or setSelected moves between; it tells its header and its
 * listener which page is shown. */
package com.solvolix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ScrollView extends FrameLayout {
    private static final int SNAP_MILLIS = 300;
    private final GestureDetector swipes;
    private int selected;
    private ScrollableHeader header;
    private onScrollChangedListener listener;

    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipes = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                scrollToScreen(selected + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setOnScrollListener(ScrollableHeader header) {
        this.header = header;
        header.setItemsCount(getChildCount());
        header.onSnapToSelection(selected, 0);
    }

    public void setOnScrollChangedListner(onScrollChangedListener listener) {
        this.listener = listener;
    }

    public int getSelectedId() {
        return selected;
    }

    public void setSelected(int screen) {
        scrollToScreen(screen);
    }

    public void scrollToScreen(int screen) {
        if (screen < 0 || screen >= getChildCount()) return;
        int old = selected;
        selected = screen;
        showSelected();
        if (header != null) header.onSnapToSelection(screen, SNAP_MILLIS);
        if (listener != null && old != screen) listener.scrollChanged(screen, old);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showSelected();
        if (header != null) header.setItemsCount(getChildCount());
    }

    private void showSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == selected ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return swipes.onTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return swipes.onTouchEvent(e) || super.onTouchEvent(e);
    }
}
