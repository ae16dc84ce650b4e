/* Stand-in for roboguice-sherlock 1.5's RoboSherlockDialogFragment: the ABS dialog fragment stand-in, injected by
 * the served RoboGuice (members on create, views once the view exists). */
package com.github.rtyley.android.sherlock.roboguice.fragment;

import android.os.Bundle;
import android.view.View;
import com.actionbarsherlock.app.SherlockDialogFragment;
import roboguice.RoboGuice;

public abstract class RoboSherlockDialogFragment extends SherlockDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }
}
