/* Stand-in for ActionBarSherlock 4.4's ActionBar: the members the app calls, driving the platform action bar. */
package com.actionbarsherlock.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
    public interface OnNavigationListener {
        boolean onNavigationItemSelected(int itemPosition, long itemId);
    }

    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }

    public void setIcon(int resId) {
        bar.setIcon(resId);
    }

    public void setIcon(Drawable icon) {
        bar.setIcon(icon);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(View view) {
        bar.setCustomView(view);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public int getSelectedNavigationIndex() {
        return bar.getSelectedNavigationIndex();
    }

    public Context getThemedContext() {
        return bar.getThemedContext();
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }
}
