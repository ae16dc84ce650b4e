/* Part of the ActionBarSherlock stand-in: an ABS MenuItem over a platform menu item. One wrapper per item,
 * so that an item kept from onCreateOptionsMenu is the one later handed to onOptionsItemSelected. */
package com.actionbarsherlock.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import java.util.Map;
import java.util.WeakHashMap;

public class MenuItemWrapper implements MenuItem {
    private static final Map<android.view.MenuItem, MenuItemWrapper> WRAPPERS = new WeakHashMap<>();
    private final android.view.MenuItem item;

    private MenuItemWrapper(android.view.MenuItem item) {
        this.item = item;
    }

    public static synchronized MenuItem wrap(android.view.MenuItem item) {
        if (item == null) return null;
        MenuItemWrapper wrapper = WRAPPERS.get(item);
        if (wrapper == null) {
            wrapper = new MenuItemWrapper(item);
            WRAPPERS.put(item, wrapper);
        }
        return wrapper;
    }

    public android.view.MenuItem unwrap() {
        return item;
    }

    @Override
    public int getItemId() {
        return item.getItemId();
    }

    @Override
    public CharSequence getTitle() {
        return item.getTitle();
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        item.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        item.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        item.setIcon(iconRes);
        return this;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        item.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return item.isEnabled();
    }

    @Override
    public void setShowAsAction(int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        item.setShowAsActionFlags(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        item.setActionView(view);
        return this;
    }

    @Override
    public View getActionView() {
        return item.getActionView();
    }

    @Override
    public ActionProvider getActionProvider() {
        return (ActionProvider) item.getActionProvider();
    }

    @Override
    public boolean expandActionView() {
        return item.expandActionView();
    }

    @Override
    public boolean collapseActionView() {
        return item.collapseActionView();
    }

    @Override
    public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        item.setOnMenuItemClickListener(listener == null ? null : i -> listener.onMenuItemClick(wrap(i)));
        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
        item.setOnActionExpandListener(listener == null ? null : new android.view.MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(android.view.MenuItem i) {
                return listener.onMenuItemActionExpand(wrap(i));
            }

            @Override
            public boolean onMenuItemActionCollapse(android.view.MenuItem i) {
                return listener.onMenuItemActionCollapse(wrap(i));
            }
        });
        return this;
    }
}
