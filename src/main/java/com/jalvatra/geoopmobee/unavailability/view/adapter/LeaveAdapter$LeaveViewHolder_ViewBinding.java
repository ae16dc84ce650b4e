/*
 * Binds the view fields of a LeaveAdapter.LeaveViewHolder to the views inside one inflated leave
 * row, and later releases them. The constructor looks up each id under the given row view, checks
 * the view's type, and stores the result in the matching public field of the holder. unbind
 * reverses this by nulling every field. The calls must come in order: construct once, then unbind
 * at most once, because a second unbind throws.
 */
package com.jalvatra.geoopmobee.unavailability.view.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

/**
 * Returned to callers as an Unbinder, so code that holds it only needs unbind to drop the row's
 * view references.
 */
public class LeaveAdapter$LeaveViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder whose fields were filled; it becomes null after unbind, and that null is how a
     * repeated unbind is detected.
     */
    private LeaveAdapter.LeaveViewHolder target;

    /**
     * Must run on the main thread, since it reads views from the row's hierarchy.
     */
    @UiThread
    public LeaveAdapter$LeaveViewHolder_ViewBinding(LeaveAdapter.LeaveViewHolder leaveViewHolder, View view) {
        this.target = leaveViewHolder;
        // Utils.findRequiredViewAsType fails at once if the id is absent from the layout or the
        // view has another type; the quoted text names the field in that error.
        leaveViewHolder.LEAVELISTITEMHEADERCB = Utils.findRequiredViewAsType(view, R.id.LEAVE_LISTITEM_HEADER_CB, "field 'LEAVELISTITEMHEADERCB'", CheckBox.class);
        leaveViewHolder.LEAVELISTITEMHEADERTV = Utils.findRequiredViewAsType(view, R.id.LEAVE_LISTITEM_HEADER_TV, "field 'LEAVELISTITEMHEADERTV'", TextView.class);
        leaveViewHolder.LEAVELISTITEMTOPLAYOUT = Utils.findRequiredViewAsType(view, R.id.LEAVE_LISTITEM_TOP_LAYOUT, "field 'LEAVELISTITEMTOPLAYOUT'", RelativeLayout.class);
        leaveViewHolder.STAFFLISTINITIALS = Utils.findRequiredViewAsType(view, R.id.STAFF_LIST_INITIALS, "field 'STAFFLISTINITIALS'", TextView.class);
        // Every field here is required, including this Space, so removing any of these ids from
        // the layout breaks construction of the holder.
        leaveViewHolder.space = Utils.findRequiredViewAsType(view, R.id.space, "field 'space'", Space.class);
        leaveViewHolder.STAFFLISTAVATAR = Utils.findRequiredViewAsType(view, R.id.STAFF_LIST_AVATAR, "field 'STAFFLISTAVATAR'", ImageView.class);
        leaveViewHolder.LEAVELISTITEMLEFTLAYOUT = Utils.findRequiredViewAsType(view, R.id.LEAVE_LISTITEM_LEFT_LAYOUT, "field 'LEAVELISTITEMLEFTLAYOUT'", RelativeLayout.class);
        leaveViewHolder.LEAVENAMETV = Utils.findRequiredViewAsType(view, R.id.LEAVE_NAME_TV, "field 'LEAVENAMETV'", TextView.class);
        leaveViewHolder.LEAVENAMETABLEROW = Utils.findRequiredViewAsType(view, R.id.LEAVE_NAME_TABLE_ROW, "field 'LEAVENAMETABLEROW'", TableRow.class);
        leaveViewHolder.LEAVEDESCRIPTIONLABELTV = Utils.findRequiredViewAsType(view, R.id.LEAVE_DESCRIPTION_LABEL_TV, "field 'LEAVEDESCRIPTIONLABELTV'", TextView.class);
        leaveViewHolder.LEAVEDESCRIPTIONTV = Utils.findRequiredViewAsType(view, R.id.LEAVE_DESCRIPTION_TV, "field 'LEAVEDESCRIPTIONTV'", TextView.class);
        leaveViewHolder.LEAVESTARTTIMELABELTV = Utils.findRequiredViewAsType(view, R.id.LEAVE_START_TIME_LABEL_TV, "field 'LEAVESTARTTIMELABELTV'", TextView.class);
        leaveViewHolder.LEAVESTARTTIMETV = Utils.findRequiredViewAsType(view, R.id.LEAVE_START_TIME_TV, "field 'LEAVESTARTTIMETV'", TextView.class);
        leaveViewHolder.LEAVEENDTIMELABELTV = Utils.findRequiredViewAsType(view, R.id.LEAVE_END_TIME_LABEL_TV, "field 'LEAVEENDTIMELABELTV'", TextView.class);
        leaveViewHolder.LEAVEENDTIMETV = Utils.findRequiredViewAsType(view, R.id.LEAVE_END_TIME_TV, "field 'LEAVEENDTIMETV'", TextView.class);
        // These layout ids do not share the LEAVE prefix, but the lookup only needs them to exist
        // in the same row layout.
        leaveViewHolder.NOTELISTITEMCENTERLAYOUT = Utils.findRequiredViewAsType(view, R.id.NOTE_LISTITEM_CENTER_LAYOUT, "field 'NOTELISTITEMCENTERLAYOUT'", RelativeLayout.class);
        leaveViewHolder.NOTELISTITEMMIDDLELAYOUT = Utils.findRequiredViewAsType(view, R.id.NOTE_LISTITEM_MIDDLE_LAYOUT, "field 'NOTELISTITEMMIDDLELAYOUT'", RelativeLayout.class);
        leaveViewHolder.LEAVELISTITEMMETADATA = Utils.findRequiredViewAsType(view, R.id.LEAVE_LISTITEM_METADATA, "field 'LEAVELISTITEMMETADATA'", TextView.class);
        leaveViewHolder.NOTELISTITEMBOTTOMLAYOUT = Utils.findRequiredViewAsType(view, R.id.NOTE_LISTITEM_BOTTOM_LAYOUT, "field 'NOTELISTITEMBOTTOMLAYOUT'", RelativeLayout.class);
    }

    /**
     * Overriders must call this method too, so that the fields are still cleared.
     */
    @Override
    @CallSuper
    public void unbind() {
        LeaveAdapter.LeaveViewHolder leaveViewHolder = this.target;
        // A null target means unbind already ran, so a second call fails here and does not
        // silently do nothing.
        if (leaveViewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so that any later call is caught by the null check above.
        this.target = null;
        // Nulling each field drops the holder's references to the row's views, and any use of them
        // after this point throws a NullPointerException.
        leaveViewHolder.LEAVELISTITEMHEADERCB = null;
        leaveViewHolder.LEAVELISTITEMHEADERTV = null;
        leaveViewHolder.LEAVELISTITEMTOPLAYOUT = null;
        leaveViewHolder.STAFFLISTINITIALS = null;
        leaveViewHolder.space = null;
        leaveViewHolder.STAFFLISTAVATAR = null;
        leaveViewHolder.LEAVELISTITEMLEFTLAYOUT = null;
        leaveViewHolder.LEAVENAMETV = null;
        leaveViewHolder.LEAVENAMETABLEROW = null;
        leaveViewHolder.LEAVEDESCRIPTIONLABELTV = null;
        leaveViewHolder.LEAVEDESCRIPTIONTV = null;
        leaveViewHolder.LEAVESTARTTIMELABELTV = null;
        leaveViewHolder.LEAVESTARTTIMETV = null;
        leaveViewHolder.LEAVEENDTIMELABELTV = null;
        leaveViewHolder.LEAVEENDTIMETV = null;
        leaveViewHolder.NOTELISTITEMCENTERLAYOUT = null;
        leaveViewHolder.NOTELISTITEMMIDDLELAYOUT = null;
        leaveViewHolder.LEAVELISTITEMMETADATA = null;
        leaveViewHolder.NOTELISTITEMBOTTOMLAYOUT = null;
    }
}
