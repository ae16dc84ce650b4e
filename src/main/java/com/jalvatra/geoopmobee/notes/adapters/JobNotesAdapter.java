/*
 * Shows a job's notes in a list, binding each row through a ViewHolder stored as the row view's
 * tag. getView sets a label from the note's sync status and shows the delete icon only to the
 * note's author with edit permission, never for invoice notes. It also loads a preview for image
 * attachments. The holder's delete dialog starts a local delete command, removes the row, notifies
 * the job's content URI and calls the delete listener. The zoom button passes the row index to the
 * attachment listener, and changeData replaces all items with a single change notification.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.JobNotesFragment;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.List;

public class JobNotesAdapter extends ArrayAdapter<Note> {

    private static final int LAYOUT_ID;

    static {
        LAYOUT_ID = R.layout.jobs_notes_adapter;
    }

    private final LayoutInflater _inflater;
    /**
     * Reused by every getView call to build the "Created by" line; it is emptied before each use.
     */
    private final StringBuilder stringBuilder;

    private JobNotesFragment.deleteListener delListener;
    private OnViewAttachmentListener viewAttachmentListener;

    public JobNotesAdapter(Context context, List<Note> objects) {
        super(context, LAYOUT_ID, objects);
        _inflater = LayoutInflater.from(context);
        stringBuilder = new StringBuilder();
    }

    private ViewHolder getViewHolder(View view) {
        return (ViewHolder) view.getTag();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void removeAnyMatchingNote(long id) {
        try {
            synchronized (this) {
                final int count = getCount();
                for (int k = 0; k < count; k++) {
                    if (getItem(k).getId() == id) {
                        // Breaking out matters because count was read before the removal;
                        // continuing would index past the shortened list.
                        remove(getItem(k));
                        break;
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    public void changeData(List<Note> notes) {
        // Notification is turned off so clear and each add don't redraw the list; a single
        // notifyDataSetChanged follows.
        setNotifyOnChange(false);
        clear();
        for (Note note : notes) {
            add(note);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row builds a holder that tags itself onto the view; recycled rows read that tag
        // back.
        if (convertView == null) {
            convertView = _inflater.inflate(LAYOUT_ID, parent, false);
            holder = new ViewHolder(convertView, this);
        } else {
            holder = getViewHolder(convertView);
        }

        final Note item = getItem(position);

        if (item == null) {
            // For a null item the row is returned with whatever it showed before.
            return convertView;
        }

        // The holder keeps the current note's id, index, user, job and status so the click
        // listeners, made once per row view, act on whichever note the row now shows.
        holder._mNoteId = item.getId();
        holder._mNoteIndex = position;

        holder._mUserId = item.getUser();
        holder._mJobId = item.getJob();


        holder._mSyncStatus = item.getSynchStatus();

        // Status 0 hides the label; 1 shows the draft label, 8 or 9 the error label, and any other
        // value the text from ServiceManager.inTransitString.
        if (holder._mSyncStatus == 0) {
            holder._fromServer.setVisibility(View.GONE);
        } else {
            holder._fromServer.setVisibility(View.VISIBLE);
            if (holder._mSyncStatus == 1) {
                holder._fromServer.setText(R.string.synchstatus_draft);
                holder._fromServer.setTextColor(getContext().getResources().getColor(R.color.synchstatus_draft));
                // The listener is cleared because a recycled row may still carry the error-retry
                // listener from an earlier note.
                holder._fromServer.setOnClickListener(null);
            } else if (holder._mSyncStatus == 9 || holder._mSyncStatus == 8) {
                final String sourceString = getContext().getString(R.string.synchstatus_error_retry);
                holder._fromServer.setText(sourceString);
                holder._fromServer.setTextColor(getContext().getResources().getColor(R.color.synchstatus_error));
                // tapping the error asks for a sync at once
                holder._fromServer.setOnClickListener(_$$Lambda$JobNotesAdapter$dpReR0Slts_7zv2bxfRPymf8G_s.INSTANCE);
            } else {
                final String sourceString = ServiceManager.inTransitString(item);
                holder._fromServer.setText(sourceString);
                holder._fromServer.setTextColor(getContext().getResources().getColor(R.color.synchstatus_offline));
                holder._fromServer.setOnClickListener(null);
            }
        }

        final Note.NoteType noteType = item.getNoteTypeEnumerated();

        // Delete shows only when the logged-in user wrote the note, the note is not an invoice,
        // and the user's permissions allow editing notes.
        if (!(holder._mUserId == GeoopSession.getUserId()) || noteType == Note.NoteType.NOTE_INVOICE) {
            holder._deleteNote.setVisibility(View.GONE);
        } else {
            if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditNotes()) {
                holder._deleteNote.setVisibility(View.VISIBLE);
            } else {
                holder._deleteNote.setVisibility(View.GONE);
            }
        }
        // Hidden first so a recycled row never keeps a preview; only an image attachment shows it
        // again below.
        holder._noteImageContainer.setVisibility(View.GONE);
        holder._noteDescription.setText(item.getDescription());
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append("Created by ").append(ModelUtils.getUserShortDisplayNameForNote(item)).append(" ")
                .append(Utils.generateShortDate(item.getStartTime()));
        holder._noteCreatedBy.setText(stringBuilder.toString());
        // Only these three types set the flag icon and may show a preview.
        switch (noteType) {
            case NOTE:
            case NOTE_INVOICE:
            case NOTE_QUOTE:
                String type = item.getFileType();
                int fileResource = Utils.getImageResourceIdForFileType(type, item.hasAttachment());

                holder._noteFlag.setImageResource(fileResource);

                if (Utils.isExtensionAnImage(type)) {
                    holder._noteImageContainer.setVisibility(View.VISIBLE);
                    final String url = item.getMedia();
                    // The preview loads only for a non-empty media URL, which is also kept as the
                    // zoom button's tag.
                    if (!TextUtils.isEmpty(url)) {
                        UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), url, holder._noteImage);
                        holder._noteImageZoom.setTag(url);
                    }

                }
        }

        return convertView;
    }

    public void setOnDeleteListener(JobNotesFragment.deleteListener deleteListener) {
        this.delListener = deleteListener;
    }

    public void setOnViewAttachmentListener(OnViewAttachmentListener listener) {
        this.viewAttachmentListener = listener;
    }

    /**
     * Receives the adapter position of the row whose zoom button was tapped.
     */
    public static interface OnViewAttachmentListener {
        public void viewAttachment(int position);
    }


    /**
     * Non-static so its listeners can reach the adapter's context, listeners,
     * removeAnyMatchingNote and notifications.
     */
    public class ViewHolder {

        private ImageView _noteFlag;
        private TextView _noteCreatedBy;
        private TextView _noteDescription;
        private ImageView _deleteNote;
        private long _mNoteId;
        private int _mNoteIndex;
        private View _noteImageContainer;
        private ImageView _noteImage;
        private View _noteImageZoom;
        private TextView _fromServer;
        private long _mUserId;
        private long _mJobId;
        private int _mSyncStatus;

        public ViewHolder(View convertView, final JobNotesAdapter adapter) {
            // Tagging first lets getViewHolder find this holder when the view is recycled.
            convertView.setTag(this);
            _noteFlag = (ImageView) convertView.findViewById(R.id.noteFlag);
            _noteCreatedBy = (TextView) convertView.findViewById(R.id.created_by);
            _noteDescription = (TextView) convertView.findViewById(R.id.note_description);
            _deleteNote = (ImageView) convertView.findViewById(R.id.note_details_delete_note);
            _noteImage = (ImageView) convertView.findViewById(R.id.noteImage);
            _noteImageContainer = convertView.findViewById(R.id.image_container);
            _noteImageZoom = convertView.findViewById(R.id.zoom_button);
            _fromServer = (TextView) convertView.findViewById(R.id.from_server);

            _noteImageZoom.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no listener set, taps on zoom are ignored; the index is the position
                    // from the row's last bind.
                    if (adapter.viewAttachmentListener != null) {
                        adapter.viewAttachmentListener.viewAttachment(_mNoteIndex);
                    }
                }
            });

            _deleteNote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.getContext());
                    // Drafts (status 1) get a different dialog title from synced notes.
                    String title = _mSyncStatus == 1 ? "Delete Draft" : "Delete Note";
                    builder.setTitle(title);
                    builder.setMessage("Are you sure?");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Only id, job and the delete flag are set; a draft is also given
                            // status 6 before the command runs.
                            Note noteToServer = new Note();
                            noteToServer.setId(_mNoteId);
                            noteToServer.setJob(_mJobId);
                            noteToServer.setDelete(true);
                            if (_mSyncStatus == 1) {
                                noteToServer.setSynchStatus(6);
                            }
                            CreateModifyNoteLocalCommand deleteNoteLocal = new CreateModifyNoteLocalCommand(noteToServer, 2);
                            // setOnExtraThread(false) is called before start, and the row is then
                            // removed at once instead of waiting for a reload.
                            deleteNoteLocal.setOnExtraThread(false);
                            deleteNoteLocal.start();
                            removeAnyMatchingNote(_mNoteId);
                            notifyDataSetInvalidated();
                            try {
                                // Observers of the job's URI are told to reload; any failure here
                                // is ignored so the dialog still finishes.
                                getContext().getContentResolver().notifyChange(DefaultContract.Job.buildUriForId(_mJobId), null);
                            } catch (Throwable t) {
                            }
                            // No null check here, so setOnDeleteListener must be called before a
                            // delete is confirmed.
                            delListener.onDelete();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
    }
}
