package com.jalvatra.geoopmobee.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.geoopmobee.R;
import com.solvolix.android.ui.PullToRefreshView;

public final class PullToRefreshUtils {

    private PullToRefreshUtils() {
        // no impl
    }

    /**
     * Acts only on ACTION_DOWN for the view with id list. It always returns false, so the list
     * still receives and handles the touch.
     */
    public static boolean onTouch(View v, MotionEvent e, PullToRefreshView pullToRefreshView) {
        int action = e.getAction();
        if (v.getId() == R.id.list && action == MotionEvent.ACTION_DOWN) {
            ListView listView = (ListView) v;
            // getChildAt(0) is the topmost visible child. An empty list has none and counts as not
            // at the top.
            View lastItem = listView.getChildAt(0);
            boolean atTheTop = (listView.getFirstVisiblePosition() == 0)
                    && (lastItem != null)
                    && (lastItem.getTop() == 0);
            //prevent ScrollView from intercepting ListView touch events unless ListView is fully scrolled to top
            //and the child-most view in the ListView is at its top (for the case of first item being a header)
            if (!atTheTop) {
                pullToRefreshView.requestSingleDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

}
