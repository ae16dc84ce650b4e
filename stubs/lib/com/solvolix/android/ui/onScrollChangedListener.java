/* Stand-in for com.solvolix.android.ui.onScrollChangedListener (no served jar): told when ScrollView changes page. */
package com.solvolix.android.ui;

public interface onScrollChangedListener {
    void scrollChanged(int newTab, int oldTab);
}
