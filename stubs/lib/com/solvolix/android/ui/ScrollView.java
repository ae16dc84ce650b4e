/* Stand-in for com.solvolix.android.ui.ScrollView (no served jar; written from the app's calls): a container of
 * pages, one shown at a time, that a horizontal swipe or setSelected moves between; it tells its header and its
 * listener which page is shown. A child the app hides is no page: the pages are counted without it. */
package com.solvolix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScrollView extends FrameLayout {
    private static final int SNAP_MILLIS = 300;
    private final GestureDetector swipes;
    private int selected;
    private ScrollableHeader header;
    private onScrollChangedListener listener;
    /** The pages this view hid because another page is shown (a child hidden by the app is not here). */
    private final Set<View> parked = new HashSet<>();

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
        showSelected();
        header.setItemsCount(pages().size());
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
        if (screen < 0 || screen >= pages().size()) return;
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
        if (header != null) header.setItemsCount(pages().size());
    }

    private List<View> pages() {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE || parked.contains(child)) pages.add(child);
        }
        return pages;
    }

    private void showSelected() {
        List<View> pages = pages();
        if (selected >= pages.size()) selected = 0;
        for (int i = 0; i < pages.size(); i++) {
            View page = pages.get(i);
            if (i == selected) {
                parked.remove(page);
                page.setVisibility(VISIBLE);
            } else {
                parked.add(page);
                page.setVisibility(GONE);
            }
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
