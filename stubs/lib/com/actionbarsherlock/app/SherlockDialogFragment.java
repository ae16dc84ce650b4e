/* Stand-in for ActionBarSherlock 4.4's SherlockDialogFragment: an AndroidX DialogFragment whose options menu is
 * handed to the app with the ABS types. */
package com.actionbarsherlock.app;

import androidx.fragment.app.DialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItemWrapper;
import com.actionbarsherlock.view.MenuWrapper;

public class SherlockDialogFragment extends DialogFragment {

    public SherlockFragmentActivity getSherlockActivity() {
        return (SherlockFragmentActivity) getActivity();
    }

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(inflater));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public final void onPrepareOptionsMenu(android.view.Menu menu) {
        onPrepareOptionsMenu(new MenuWrapper(menu));
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(MenuItemWrapper.wrap(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
