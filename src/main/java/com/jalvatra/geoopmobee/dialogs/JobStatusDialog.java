/*
 * Shows a list dialog of statuses, marking the one whose id is kept in the fragment arguments
 * under "selected_id". A loader fills the adapter through onLoadFinished. While the fragment is
 * resumed, a content observer on the status URI restarts that loader so data changes reappear in
 * the list. Picking a row stores the new id, updates the adapter's marked row and notifies the
 * listener if one is set, while Refresh dispatches a retrieve action and leaves the dialog open.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.StatusesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.Status.RetrieveStatusesAction;

import java.util.ArrayList;
import java.util.List;

public class JobStatusDialog extends RoboSherlockDialogFragment implements
        LoaderManager.LoaderCallbacks<List<Status>> {

    /**
     * The id travels in the arguments bundle, so it survives the fragment being recreated, unlike
     * a plain field.
     */
    public static JobStatusDialog newInstance(long selectedId) {
        Bundle args = new Bundle();
        args.putLong("selected_id", selectedId);
        JobStatusDialog fragment = new JobStatusDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public long getSelectedId() {
        return getArguments().getLong("selected_id");
    }

    public void setOnStatusSelectedListener(
            OnStatusSelectedListener listener) {
        // The listener lives only in a field, so a recreated fragment has none until this is
        // called again.
        this.mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants true, changes to URIs under the status URI also fire the
        // observer; the matching unregister in onPause stops callbacks while paused.
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.Status.CONTENT_URI, true, observer);
        // initLoader reuses an existing loader with this id and its last result rather than
        // starting a new load.
        initLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    public interface OnStatusSelectedListener {
        public void onStatusSelected(Status status);
    }

    /**
     * The main-looper Handler delivers onChange on the UI thread, and the isAdded check skips the
     * restart once the fragment is detached from its activity.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                restartLoader();
            }
        }
    };
    private StatusAdapter mAdapter;

    private OnStatusSelectedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The adapter starts empty and is built before onResume starts the loader, so
        // onLoadFinished always has an adapter to fill.
        mAdapter = new StatusAdapter(getActivity(),
                R.layout.status_adapter, new ArrayList<Status>(),
                getSelectedId());

        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Status status = mAdapter.getItem(which);
                // Writing the id back keeps getSelectedId and any recreated dialog in step with
                // the latest choice.
                getArguments().putLong("selected_id", status.getId());
                mAdapter.setStatusSelectionId(status.getId());
                if (mListener != null) {
                    mListener.onStatusSelected(status);
                }
            }
        });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setNeutralButton("Refresh", null);
        final AlertDialog retVal = builder.create();
        // The refresh listener is set after showing so that pressing it keeps the dialog open
        retVal.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns a button once the dialog is shown, hence the lookup here
                // and the null check.
                Button b = retVal.getButton(AlertDialog.BUTTON_NEUTRAL);

                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            new RetrieveStatusesAction().dispatchAction();

                        }
                    });
                }

            }
        });
        return retVal;
    }

    private void restartLoader() {
        // Both loader methods share this id, so a restart drops the current load and begins a
        // fresh one for the same callbacks.
        getLoaderManager().restartLoader(305210161, null, this);
    }

    private void initLoader() {
        getLoaderManager().initLoader(305210161, null, this);
    }

    @Override
    public Loader<List<Status>> onCreateLoader(int id, Bundle args) {
        return new StatusesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Status>> loader, List<Status> result) {
        // The loaded list replaces the adapter's items as a whole.
        mAdapter.changeItems(result);
    }

    /**
     * Nothing is cleared on reset, so the adapter keeps its last items.
     */
    @Override
    public void onLoaderReset(Loader<List<Status>> loader) {

    }
}
