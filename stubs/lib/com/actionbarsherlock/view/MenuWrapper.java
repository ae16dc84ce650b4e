/* Part of the ActionBarSherlock stand-in: an ABS Menu (and SubMenu) over a platform menu. */
package com.actionbarsherlock.view;

public class MenuWrapper implements SubMenu {
    private final android.view.Menu menu;

    public MenuWrapper(android.view.Menu menu) {
        this.menu = menu;
    }

    public android.view.Menu unwrap() {
        return menu;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return MenuItemWrapper.wrap(menu.add(title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return MenuItemWrapper.wrap(menu.add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return MenuItemWrapper.wrap(menu.add(groupId, itemId, order, titleRes));
    }

    @Override
    public MenuItem findItem(int id) {
        return MenuItemWrapper.wrap(menu.findItem(id));
    }

    @Override
    public MenuItem getItem(int index) {
        return MenuItemWrapper.wrap(menu.getItem(index));
    }

    @Override
    public int size() {
        return menu.size();
    }

    @Override
    public void clear() {
        menu.clear();
    }
}
