/*
 * Shows a list of job statuses with the one whose id was passed in marked as selected, and reports
 * each pick to an OnStatusSelectedListener. A StatusesLoader supplies the list. A
 * JobStatusDialogPresenter refreshes the statuses, and when it reports success the view restarts
 * the loader. While the dialog is resumed, a ContentObserver on the status content URI also
 * restarts the loader whenever that data changes.
 */
package com.jalvatra.geoopmobee.dialogs.job_status;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.StatusesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.dialogs.StatusAdapter;

import java.util.ArrayList;
import java.util.List;

public class JobStatusDialog extends RoboSherlockDialogFragment implements LoaderManager.LoaderCallbacks<List<Status>>, JobStatusContract.JobStatusViewContract {

    private StatusAdapter mAdapter;
    private OnStatusSelectedListener mListener;
    private JobStatusContract.JobStatusPresenterContract presenter = null;
    /**
     * Its handler runs on the main looper, so onChange reaches the loader on the UI thread; the
     * isAdded check skips restarts once the fragment is detached.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
	@Override
	public void onChange(boolean selfChange) {
	    if (isAdded()) {
		restartLoader();
	    }
	}
    };

    private void initLoader() {
	// Same loader id as restartLoader, so both calls act on one loader.
	getLoaderManager().initLoader(305210161, null, this);
    }

    public static JobStatusDialog newInstance(long selectedId) {
	Bundle args = new Bundle();
	args.putLong("selected_id", selectedId);
	JobStatusDialog fragment = new JobStatusDialog();
	fragment.setArguments(args);
	return fragment;
    }

    private void restartLoader() {
	getLoaderManager().restartLoader(305210161, null, this);
    }

    public long getSelectedId() {
	return getArguments().getLong("selected_id");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	// Starts with an empty list; onLoadFinished fills it.
	mAdapter = new StatusAdapter(getActivity(), R.layout.status_adapter, new ArrayList<Status>(), getSelectedId());
	builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i) {
		Status status = mAdapter.getItem(i);
		// Writing the chosen id back into the arguments keeps the selection if the fragment is
		// recreated.
		getArguments().putLong("selected_id", status.getId());
		mAdapter.setStatusSelectionId(status.getId());
		if (mListener != null) {
		    mListener.onStatusSelected(status);
		}
	    }
	});
	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	    }
	});
	// No listener is set here because AlertDialog's default button handling would close the
	// dialog; onShow attaches one directly, since the button exists only after the dialog is
	// shown.
	builder.setNeutralButton("Refresh", null);
	final AlertDialog retVal = builder.create();
	retVal.setOnShowListener(new DialogInterface.OnShowListener() {
	    @Override
	    public void onShow(DialogInterface dialogInterface) {
		Button b = retVal.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (b != null) {
		    b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    presenter.refreshList();
			}
		    });
		}
	    }
	});
	// The presenter receives this fragment as its view, and its first refresh starts as soon as
	// the dialog is built.
	presenter = new JobStatusDialogPresenter(this);
	presenter.refreshList();
	return retVal;
    }

    @Override
    public Loader<List<Status>> onCreateLoader(int arg0, Bundle arg1) {
	return new StatusesLoader(getActivity());
    }

    @Override
    public void onPause() {
	super.onPause();
	// Pairs with the registration in onResume, so the observer and presenter only act while the
	// dialog is in the foreground.
	getActivity().getContentResolver().unregisterContentObserver(observer);
	if (presenter != null) {
	    presenter.clear();
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	getActivity().getContentResolver().registerContentObserver(DefaultContract.Status.CONTENT_URI, true, observer);
	// initLoader reuses an existing loader and its data instead of reloading on every resume.
	initLoader();
    }

    public void setOnStatusSelectedListener(OnStatusSelectedListener listener) {
	this.mListener = listener;
    }

    @Override
    public void showMessage(@NonNull String message, @Nullable String details) {
	// Only the details text is shown in the toast.
	Toast.makeText(getContext(), details, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void successRefreshStatuses() {
	// A successful refresh reloads the list through the loader.
	restartLoader();
    }

    @Override
    public void failedRefreshStatuses() {
        //nothing to do here
    }

    public interface OnStatusSelectedListener {
	void onStatusSelected(Status status);
    }

    @Override
    public void onLoadFinished(Loader<List<Status>> loader, List<Status> statusList) {
	// Replaces the adapter's contents with the newly loaded statuses.
	mAdapter.changeItems(statusList);
    }

    @Override
    public void onLoaderReset(Loader<List<Status>> loader) {

    }

}
