/* Stand-in for ActionBarSherlock 4.4's MenuItem: the members the app calls, over the platform menu item
 * (see MenuItemWrapper). */
package com.actionbarsherlock.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface MenuItem {
    int SHOW_AS_ACTION_NEVER = android.view.MenuItem.SHOW_AS_ACTION_NEVER;
    int SHOW_AS_ACTION_IF_ROOM = android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;
    int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;
    int SHOW_AS_ACTION_WITH_TEXT = android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT;
    int SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW = android.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;

    interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    interface OnActionExpandListener {
        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);
    }

    int getItemId();

    CharSequence getTitle();

    MenuItem setTitle(CharSequence title);

    MenuItem setTitle(int title);

    MenuItem setIcon(int iconRes);

    MenuItem setIcon(Drawable icon);

    MenuItem setVisible(boolean visible);

    boolean isVisible();

    MenuItem setEnabled(boolean enabled);

    boolean isEnabled();

    void setShowAsAction(int actionEnum);

    MenuItem setShowAsActionFlags(int actionEnum);

    MenuItem setActionView(View view);

    View getActionView();

    ActionProvider getActionProvider();

    boolean expandActionView();

    boolean collapseActionView();

    MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener);

    MenuItem setOnActionExpandListener(OnActionExpandListener listener);
}
