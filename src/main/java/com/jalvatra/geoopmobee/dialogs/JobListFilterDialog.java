/*
 * Dialog fragment showing four job-list filter checkboxes, seeded from the shared JobsFilter
 * instance. Tapping a row toggles its checkbox, but nothing reaches JobsFilter until the Done
 * button. Done copies all four states and then notifies the optional listener, so closing the
 * dialog any other way discards the edits.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.jobs.JobsFilter;

public class JobListFilterDialog extends RoboSherlockDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    private CheckBox cbMyJobs;
    private CheckBox cbUnscheduled;
    private CheckBox cbEveryone;
    private CheckBox cbCompleted;
    private JobsFilter.OnJobFilterChangedListener mListener;

    /**
     * All four flags are written before the listener fires, so it sees the complete new filter.
     */
    private void setFilters() {
	JobsFilter filter = JobsFilter.getInstance();
	filter.setShowMyJobs(cbMyJobs.isChecked());
	filter.setShowUnscheduledJobs(cbUnscheduled.isChecked());
	filter.setShowEveryoneJobs(cbEveryone.isChecked());
	filter.setShowCompletedJobs(cbCompleted.isChecked());
	if (mListener != null) {
	    mListener.onFilterChanged();
	}
    }

    /**
     * Each checkbox starts from the current filter. The click listeners go on the separate
     * my_jobs, unscheduled, everyone and completed views, which onClick(View) maps to their
     * checkboxes.
     */
    public void bindView(View content) {
	cbMyJobs = (CheckBox) content.findViewById(R.id.cb_my_jobs);
	cbMyJobs.setChecked(JobsFilter.getInstance().isShowingMyJobs());

	cbUnscheduled = (CheckBox) content.findViewById(R.id.cbUnscheduled);
	cbUnscheduled.setChecked(JobsFilter.getInstance().isShowingUnscheduledJobs());

	cbEveryone = (CheckBox) content.findViewById(R.id.cbEveryone);
	cbEveryone.setChecked(JobsFilter.getInstance().isShowingEveryoneJobs());

	cbCompleted = (CheckBox) content.findViewById(R.id.cbCompleted);
	cbCompleted.setChecked(JobsFilter.getInstance().isShowingCompletedJobs());
	content.findViewById(R.id.my_jobs).setOnClickListener(this);
	content.findViewById(R.id.unscheduled).setOnClickListener(this);
	content.findViewById(R.id.everyone).setOnClickListener(this);
	content.findViewById(R.id.completed).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// Only the positive (Done) button applies the edits.
	if (which == DialogInterface.BUTTON_POSITIVE) {
	    setFilters();
	    dismiss();
	}
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	Dialog dlg = null;
	LayoutInflater inflater = LayoutInflater.from(getActivity());
	// bindView must run here, before the dialog exists, because both click handlers use the
	// checkbox fields it sets.
	View content = inflater.inflate(R.layout.job_list_filter, null);
	bindView(content);
	dlg = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock_Dialog))
		.setTitle("Job Filter").setView(content).setPositiveButton(R.string.done_upper_case, this).create();

	return dlg;
    }

    public void setOnFilterChangedListener(JobsFilter.OnJobFilterChangedListener listener) {
	mListener = listener;
    }

    @Override
    public void onClick(View v) {
	// Ids other than the four row views are ignored.
	switch (v.getId()) {
	case R.id.my_jobs:
	    cbMyJobs.setChecked(!cbMyJobs.isChecked());
	    break;
	case R.id.unscheduled:
	    cbUnscheduled.setChecked(!cbUnscheduled.isChecked());
	    break;
	case R.id.everyone:
	    cbEveryone.setChecked(!cbEveryone.isChecked());
	    break;
	case R.id.completed:
	    cbCompleted.setChecked(!cbCompleted.isChecked());
	    break;
	default:
	    break;
	}

    }
}
