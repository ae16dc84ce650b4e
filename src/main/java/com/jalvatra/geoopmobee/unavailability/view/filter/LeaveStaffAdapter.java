/*
 * Shows one row per StaffLeave, with its name and a checkbox that mirrors its selected flag.
 * Ticking the checkbox and tapping anywhere on the row both flip that flag on the list entry
 * itself. The adapter keeps no separate selection state, so getList returns the same entries
 * carrying their updated flags.
 */
package com.jalvatra.geoopmobee.unavailability.view.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.unavailability.model.pojo.StaffLeave;

import java.util.List;

public class LeaveStaffAdapter extends RecyclerView.Adapter<LeaveStaffAdapter.StaffViewHolder> {

    private List<StaffLeave> staffLeaveList;
    /**
     * Each new view holder overwrites this field, so it only ever refers to the bindings of the
     * most recently created row.
     */
    public Unbinder unbinder;

    public LeaveStaffAdapter(List<StaffLeave> staffLeaves) {
        this.staffLeaveList = staffLeaves;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, and getList then returns null.
        return staffLeaveList == null ? 0 : staffLeaveList.size();
    }

    public List<StaffLeave> getList() {
        return staffLeaveList;
    }

    public void updateList(List<StaffLeave> staffLeaves) {
        this.staffLeaveList = staffLeaves;
        notifyDataSetChanged();
    }

    public class StaffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.staff_name)
        public TextView staffName;
        @BindView(R.id.check_box)
        public CheckBox checkBox;

        private StaffViewHolder(View view) {
            super(view);
            unbinder = ButterKnife.bind(this, view);
        }

        public void bindViewHolder(int position) {
            StaffLeave leave = staffLeaveList.get(position);
            staffName.setText(leave.getName());

            // The old listener still captures the StaffLeave this recycled row showed before.
            // Clearing it first stops setChecked from writing the new state into that previous
            // entry.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(leave.isSelected());
            itemView.setOnClickListener(this);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> leave.setSelected(isChecked));
        }

        @Override
        public void onClick(View v) {

            // A row tap flips the flag and then rebinds the row. The rebind updates the checkbox
            // while its listener is detached, so the flag is not flipped a second time.
            final int position = getAdapterPosition();
            StaffLeave leave = staffLeaveList.get(position);
            leave.setSelected(!leave.isSelected());
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(StaffViewHolder holder, int position) {
        holder.bindViewHolder(position);
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.leave_filter_item, parent, false);
        return new StaffViewHolder(view);
    }
}
