/*
 * Wires a job row's view fields to the views of its inflated layout and releases them again. The
 * constructor looks up each view by id in the row and stores it straight into the holder's public
 * fields. Unbind clears those fields and its own holder reference, so each binding can be released
 * only once.
 */
package com.jalvatra.geoopmobee.barcodereport.view.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class JobsBarcodeAdapter$JobViewHolder_ViewBinding implements Unbinder {

    private JobsBarcodeAdapter.JobViewHolder target;

    @UiThread
    public JobsBarcodeAdapter$JobViewHolder_ViewBinding(JobsBarcodeAdapter.JobViewHolder target, View source) {
        this.target = target;

        // Each lookup fails at once if the id is missing from the row or its view is not of the
        // given class, so the job_item layout must keep all five ids.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.statusTextView = Utils.findRequiredViewAsType(source, R.id.status, "field 'statusTextView'", TextView.class);
        target.clientName = Utils.findRequiredViewAsType(source, R.id.client_name, "field 'clientName'", TextView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
        target.checkBox = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'checkBox'", CheckBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        JobsBarcodeAdapter.JobViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.statusTextView = null;
        target.clientName = null;
        target.container = null;
        target.checkBox = null;
    }
}
