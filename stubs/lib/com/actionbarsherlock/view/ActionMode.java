/* Stand-in for ActionBarSherlock 4.4's ActionMode: a platform action mode whose callback gets ABS menus. */
package com.actionbarsherlock.view;

public class ActionMode {
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    private android.view.ActionMode mode;

    /** Starts the callback's action mode on the platform window of the given activity. */
    public static ActionMode start(android.app.Activity activity, final Callback callback) {
        final ActionMode wrapper = new ActionMode();
        wrapper.mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu menu) {
                wrapper.mode = m;
                return callback.onCreateActionMode(wrapper, new MenuWrapper(menu));
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu menu) {
                return callback.onPrepareActionMode(wrapper, new MenuWrapper(menu));
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem item) {
                return callback.onActionItemClicked(wrapper, MenuItemWrapper.wrap(item));
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        return wrapper.mode == null ? null : wrapper;
    }

    public void finish() {
        mode.finish();
    }

    public void setTitle(CharSequence title) {
        mode.setTitle(title);
    }

    public void invalidate() {
        mode.invalidate();
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(mode.getMenuInflater());
    }
}
