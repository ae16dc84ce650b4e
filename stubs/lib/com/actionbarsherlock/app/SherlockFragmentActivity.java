/* Stand-in for ActionBarSherlock 4.4's SherlockFragmentActivity (ABS cannot run on AndroidX): an AndroidX
 * FragmentActivity whose platform action bar and options menu are handed to the app with the ABS types. */
package com.actionbarsherlock.app;

import androidx.fragment.app.FragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItemWrapper;
import com.actionbarsherlock.view.MenuWrapper;

public class SherlockFragmentActivity extends FragmentActivity {
    private ActionBar actionBar;

    public ActionBar getSupportActionBar() {
        if (actionBar == null && getActionBar() != null) actionBar = new ActionBar(getActionBar());
        return actionBar;
    }

    public MenuInflater getSupportMenuInflater() {
        return new MenuInflater(getMenuInflater());
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }

    public boolean requestWindowFeature(long featureId) {
        return getWindow().requestFeature((int) featureId);
    }

    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        setProgressBarIndeterminate(indeterminate);
    }

    public void setSupportProgressBarVisibility(boolean visible) {
        setProgressBarVisibility(visible);
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new MenuWrapper(menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return onPrepareOptionsMenu(new MenuWrapper(menu));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(MenuItemWrapper.wrap(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
