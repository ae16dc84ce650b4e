/*
 * Wires a note row's six view fields to the views of its inflated layout and releases them again.
 * The constructor finds each view by id and stores it straight into the holder's public fields.
 * Unbind clears those fields and the holder reference, so a second unbind throws instead of
 * running twice.
 */
package com.jalvatra.geoopmobee.barcodereport.view.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class NoteAdapter$NoteViewHolder_ViewBinding implements Unbinder {

    private NoteAdapter.NoteViewHolder target;

    @UiThread
    public NoteAdapter$NoteViewHolder_ViewBinding(NoteAdapter.NoteViewHolder target, View source) {
        this.target = target;

        // Each lookup fails at once if the id is absent from the row or the view has another
        // class, so note_item must keep all six ids.
        target.barcodeTitle = Utils.findRequiredViewAsType(source, R.id.barcode_title, "field 'barcodeTitle'", TextView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.titleContainer = Utils.findRequiredViewAsType(source, R.id.title_container, "field 'titleContainer'", LinearLayout.class);
        target.noteDescription = Utils.findRequiredViewAsType(source, R.id.note_description, "field 'noteDescription'", TextView.class);
        target.checkBox = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'checkBox'", CheckBox.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        NoteAdapter.NoteViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.barcodeTitle = null;
        target.title = null;
        target.titleContainer = null;
        target.noteDescription = null;
        target.checkBox = null;
        target.container = null;
    }
}
