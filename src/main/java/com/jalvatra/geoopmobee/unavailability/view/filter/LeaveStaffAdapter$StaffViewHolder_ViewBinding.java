/*
 * Binds a staff row holder for ButterKnife. The constructor finds the name TextView and the
 * CheckBox in the row view and assigns them to the holder's fields, throwing if either id is
 * missing or has the wrong type. unbind clears those fields.
 */
package com.jalvatra.geoopmobee.unavailability.view.filter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class LeaveStaffAdapter$StaffViewHolder_ViewBinding implements Unbinder {
    private LeaveStaffAdapter.StaffViewHolder target;

    @UiThread
    public LeaveStaffAdapter$StaffViewHolder_ViewBinding(LeaveStaffAdapter.StaffViewHolder target, View source) {
        this.target = target;

        target.staffName = Utils.findRequiredViewAsType(source, R.id.staff_name, "field 'staffName'", TextView.class);
        target.checkBox = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'checkBox'", CheckBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LeaveStaffAdapter.StaffViewHolder target = this.target;
        // Calling unbind a second time is an error, not a no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.staffName = null;
        target.checkBox = null;
    }
}
