/*
 * Builds the job menu's note sub-menu and turns the chosen entry into an editor intent. Call
 * setJob, and setCustomerId where needed, before any click, because a click without a job is
 * refused. Each sub-menu item's id is its position in AddNoteAdapter's list, and onMenuItemClick
 * maps that id through TYPES to a note type. Other kinds get a new Note filled from the job and
 * the session, serialized into the intent along with the client. Every entry carries the job and
 * the customer id.
 */
package com.jalvatra.geoopmobee.actionproviders;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.NotePaymentActivity;
import com.jalvatra.geoopmobee.notes.adapters.AddNoteAdapter;
import com.jalvatra.geoopmobee.notes.adapters.LineItem;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;

import java.util.Date;
import java.util.List;

/**
 * The job menu's "add" entry: a sub-menu of the kinds of note (R.array.notes_list, with the icons
 * of AddNoteAdapter), each opening the editor of a new note of that kind for the job. Signature and
 * audio notes are text notes whose attachment the editor records; a payment opens the payment
 * screen.
 */
public class AddNoteActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    /**
     * Indexed by menu item id, which is the entry's position in AddNoteAdapter.getNotesList, so
     * this array needs one entry per list item in the same order.
     */
    private static final Note.NoteType[] TYPES = {Note.NoteType.NOTE, Note.NoteType.PART, Note.NoteType.TIME,
            Note.NoteType.NOTE, Note.NoteType.NOTE, Note.NoteType.PAYMENT};

    private final Context mContext;
    private Job mJob;
    /**
     * Stays 0 unless setCustomerId is called, and is passed on as "customer_id" either way.
     */
    private long mCustomerId;

    public AddNoteActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setJob(Job job) {
        mJob = job;
    }

    public void setCustomerId(long customerId) {
        mCustomerId = customerId;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The sub-menu is prepared again each time it opens, so clearing keeps entries from piling
        // up.
        subMenu.clear();
        List<LineItem> items = AddNoteAdapter.getNotesList(mContext.getResources());
        for (int i = 0; i < items.size(); i++) {
            // Id and order are both the index i, which onMenuItemClick uses to look up TYPES.
            subMenu.add(0, i, i, items.get(i).mText).setIcon(items.get(i).mImageResId)
                    .setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves the click unhandled while no job is set.
        if (mJob == null) {
            return false;
        }
        Note.NoteType type = TYPES[item.getItemId()];
        Intent intent;
        if (type == Note.NoteType.PAYMENT) {
            intent = new Intent(mContext, NotePaymentActivity.class);
            intent.putExtra("mode", 1);
        } else {
            Note note = new Note();
            note.setJob(mJob.getId());
            note.setNoteType(type.toString());
            note.setUser(GeoopSession.getUserId());
            // Seconds since the epoch, e.g. 1714557600123 ms / 1000 = 1714557600.
            note.setStartTime(new Date().getTime() / 1000);
            intent = new Intent(mContext, NoteEditActivity.class);
            intent.putExtra("note_data", DefaultFactory.serialize(note));
            intent.putExtra("client_data", DefaultFactory.serialize(mJob.getClient()));
            intent.putExtra("mode", 1);
        }
        intent.putExtra("job_data", DefaultFactory.serialize(mJob));
        intent.putExtra("customer_id", mCustomerId);
        // startActivity needs this flag when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
}
