/* Stand-in for com.solvolix.android.ui.SlidingView (no served jar): the app uses only its slide-back listener. */
package com.solvolix.android.ui;

public class SlidingView {
    public interface onSlideListener {
        void onSlideBack();
    }
}
