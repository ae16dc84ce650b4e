/*
 * Shows a "Filter Leaves" dialog that lists staff with checkboxes. The list and the callback come
 * in through the constructor. onCreateDialog inflates the layout, and bindView attaches a vertical
 * RecyclerView backed by LeaveStaffAdapter. The Done button then gives the adapter's list to the
 * callback, with each entry's selected flag as the user left it.
 */
package com.jalvatra.geoopmobee.unavailability.view.filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.unavailability.model.pojo.StaffLeave;

import java.util.List;

public class LeaveFilter extends RoboSherlockDialogFragment {

    public RecyclerView staffListRecycleView;
    public LeaveStaffAdapter leaveStaffAdapter;

    private List<StaffLeave> staffLeaveList;
    public static final String KEY_LIST_STAFF = "list_staff";
    public FilterSelectedCallback filterSelected;

    public LeaveFilter() {
    }

    public LeaveFilter(List<StaffLeave> mStaffLeaves, FilterSelectedCallback filterSelectedCallback) {
        this.staffLeaveList = mStaffLeaves;
        this.filterSelected = filterSelectedCallback;
    }


    /**
     * Builds the adapter over the same list object the constructor received, so ticking a row
     * changes the selected flag on the caller's StaffLeave entries directly. A null list gives
     * zero rows, because getItemCount treats null as empty.
     */
    private void bindView(View view) {
        staffListRecycleView = (RecyclerView) view.findViewById(R.id.staff_list);
        leaveStaffAdapter = new LeaveStaffAdapter(staffLeaveList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        staffListRecycleView.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that item changes never alter its own dimensions, so a
        // notifyItemChanged from a row click rebinds that row without a full relayout.
        staffListRecycleView.setHasFixedSize(true);
        staffListRecycleView.setAdapter(leaveStaffAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is given here because AlertDialog.Builder.setView attaches the view to the
        // dialog later.
        View v = inflater.inflate(R.layout.leave_filter, null);
        bindView(v);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock_Dialog);
        return new AlertDialog.Builder(contextThemeWrapper)
                .setTitle("Filter Leaves")
                .setView(v)
                .setPositiveButton(R.string.done_upper_case, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the adapter's current list. This is the constructor's list unless
                        // updateList replaced it. A dialog the system recreated has neither list
                        // nor callback, and Done only closes it.
                        if (filterSelected != null)
                            filterSelected.onFilterSelected(leaveStaffAdapter.getList());
                    }
                })
                .create();

    }

}
