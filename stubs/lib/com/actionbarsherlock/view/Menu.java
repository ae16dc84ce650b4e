/* Stand-in for ActionBarSherlock 4.4's Menu (ABS cannot run on AndroidX): the members the app calls,
 * over the platform menu (see MenuWrapper). */
package com.actionbarsherlock.view;

public interface Menu {
    int NONE = android.view.Menu.NONE;

    MenuItem add(CharSequence title);

    MenuItem add(int groupId, int itemId, int order, CharSequence title);

    MenuItem add(int groupId, int itemId, int order, int titleRes);

    MenuItem findItem(int id);

    MenuItem getItem(int index);

    int size();

    void clear();
}
