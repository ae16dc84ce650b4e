/*
 * Dialog fragment offering one job-list ordering as a radio group, preselected from JobsFilter's
 * current order code. On Done, the checked button's tag is parsed as the new code, stored in
 * JobsFilter, and passed on to the optional listener. Any error while storing it or notifying the
 * listener is reported rather than thrown.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.jobs.JobsFilter;

public class JobListOrderDialog extends RoboSherlockDialogFragment implements DialogInterface.OnClickListener {

    private RadioGroup mRadioGroup;
    private JobsFilter.OnJobOrderChangedListener mListener;

    private void bindView(View content) {

	RadioButton byNewest = (RadioButton) content.findViewById(R.id.newest_first);
	RadioButton byOldest = (RadioButton) content.findViewById(R.id.oldest_first);
	RadioButton byDistance = (RadioButton) content.findViewById(R.id.by_distance);
	RadioButton byStatus = (RadioButton) content.findViewById(R.id.by_status);

	mRadioGroup = (RadioGroup) content.findViewById(R.id.selection_list);

	// Codes 1 to 4 map to newest, oldest, status and distance; any other value leaves no button
	// checked.
	int orderBy = JobsFilter.getInstance().getOrderBy();

	switch (orderBy) {
	case 1:
	    byNewest.setChecked(true);
	    break;
	case 2:
	    byOldest.setChecked(true);
	    break;
	case 3:
	    byStatus.setChecked(true);
	    break;
	case 4:
	    byDistance.setChecked(true);
	    break;
	}
    }

    private void setOrderBy(int orderBy) {
	try {
	    JobsFilter.getInstance().setOrderBy(orderBy);

	    if (mListener != null) {
		mListener.onOrderChanged();
	    }

	} catch (Exception e) {
	    // Failures while setting the order or inside the listener are logged and reported, not
	    // passed on to the dialog.
	    GeoopApplication.getBugTraker().logAndSendError(e);
	}
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	if (which == DialogInterface.BUTTON_POSITIVE) {
	    // The order value is stored in the tag of each radio button
	    int childId = mRadioGroup.getCheckedRadioButtonId();
	    // With nothing checked there is nothing to apply, so the filter stays as it was.
	    if (childId == View.NO_ID) {
		return;
	    }
	    RadioButton btn = (RadioButton) mRadioGroup.findViewById(childId);
	    String tag = btn.getTag().toString();
	    // The tag must be a decimal string, and this parse runs outside setOrderBy's try. Example:
	    // tag "3" yields order code 3.
	    int orderBy = Integer.valueOf(tag);
	    setOrderBy(orderBy);
	}
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	Dialog dlg;
	LayoutInflater inflater = LayoutInflater.from(getActivity());
	View content = inflater.inflate(R.layout.job_order_dialog, null);
	// Fields are bound before the dialog is built so the button handler can read mRadioGroup.
	bindView(content);
	dlg = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock_Dialog))
		.setTitle(R.string.order_dialog_title).setView(content).setPositiveButton(R.string.done_upper_case, this)
		.create();
	return dlg;
    }

    public void setOrderChangedListener(JobsFilter.OnJobOrderChangedListener listener) {
	mListener = listener;

    }
}
