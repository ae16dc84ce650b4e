/*
 * Turns content shared from another app into a new note: plain text becomes the description, and a
 * shared file stream becomes the note's media and file type. The note is created in onCreate, or
 * restored from saved state, and its form is shown only to a signed-in session. It is validated
 * and stored locally when the user saves. A content observer on notes, registered between onResume
 * and onPause, runs fillData again whenever note data changes.
 */
package com.jalvatra.geoopmobee.files;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notes.INoteFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.FileUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.send_file_fragment_activity)
public class SendFileFragmentActivity extends BaseDialogWhenLargeActivity implements INoteFragment,
View.OnClickListener {

    @InjectView(R.id.scrollView)
    private View mainContent;

    @InjectView(R.id.sign_in_container)
    private View signInContainer;

    @InjectView(R.id.sign_in)
    private View signInButton;

    /**
     * Shared MIME and extension lookup. onCreate shadows it with a local String, so there it is
     * reached as this.mime.
     */
    private final MimeTypeMap mime = MimeTypeMap.getSingleton();

    /**
     * Note being built. It is saved to and restored from the instance state as a serialized string
     * under note_data.
     */
    private Note mNote;

    /**
     * INoteFragment hooks that do no work here: showAttachment, noteModified and saveVisible.
     */
    @Override
    public void showAttachment() {
    }

    @Override
    public Note getNote() {
        return mNote;
    }

    @Override
    public void noteModified(Note note) {
    }

    /**
     * Shows a message and finishes the activity; the rest of onCreate still runs after it returns.
     */
    private void bail() {
        Utils.say("This item cannot be attached to a Job. It's not a file");
        this.finish();
    }

    private boolean checkFields() {
        // Because && short-circuits, the description is checked only once the job check passes.
        Boolean valid = Utils.checkField(mNote.getJob(), "Please select a job", this);
        valid = valid && Utils.checkField(mNote.getDescription(), R.string.please_enter_a_description, this);
        return valid;
    }

    /**
     * Shows the note form and stamps the current user on the note only for an authenticated
     * session; otherwise only the sign-in panel is shown.
     */
    private void fillData() {
        GeoopSession session = GeoopSession.getInstance();
        if (session != null && session.isAuthenticated()) {
            mNote.setUser(GeoopSession.getUserId());
            signInContainer.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);
        } else {
            signInContainer.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in) {
            Intent intent = new Intent(this, LandActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            FileUtils.createCacheFolder();
            if (savedInstanceState != null) {
                // The restored note is kept, but the intent below is read again and overwrites its
                // description or media.
                String jsonString = savedInstanceState.getString("note_data");
                mNote = DefaultFactory.deserialize(jsonString, Note.class);
            }

            if (mNote == null) {
                mNote = new Note();
                Date currentTime = new Date();
                // Start time is stored in seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
                mNote.setStartTime(currentTime.getTime() / 1000);
                mNote.setNoteType(Note.NoteType.NOTE.toString());
                mNote.setSynchStatus(2);
            }

            // A null intent type falls into the stream branch. There, a nonempty file reaches
            // mime.contains with null, and the outer catch closes the activity.
            if ("text/plain".equals(getIntent().getType())) {
                mNote.setDescription(getIntent().getExtras().getString(Intent.EXTRA_TEXT));
            } else {
                Uri fileURI = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileURI != null) {
                    String mime = getIntent().getType();
                    String extension = null;
                    File file = FileUtils.getFile(this, fileURI);
                    boolean isFile = file.isFile();
                    long length = file.length();
                    // Only a regular, nonempty file is accepted; anything else bails.
                    if (isFile && length != 0) {
                        // For images the MIME type is derived from the file's own extension and
                        // then mapped back to an extension, so the stored file type follows the
                        // file name rather than the intent's type. Other types pass the intent's
                        // MIME type on directly.
                        if (mime.contains("image")) {
                            String ext = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
                            extension = this.mime.getMimeTypeFromExtension(ext);
                        } else {
                            extension = mime;
                        }
                        mNote.setFileType(this.mime.getExtensionFromMimeType(extension));
                        mNote.setMedia("file://" + file.getPath());
                    } else {
                        bail();
                    }
                } else {
                    bail();
                }
            }
            signInButton.setOnClickListener(this);
        } catch (Exception e) {
            Ln.e(e);
            Utils.say("Could not open file");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.note_add_fragment_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation returns to LandActivity, clearing the activities above it if it is already
        // in the back stack.
        case android.R.id.home:
            Intent upIntent = new Intent(this, LandActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            return true;
        case R.id.save:
            saveNote(true, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void saveVisible(boolean visible) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so fillData runs only while the activity is in
        // the foreground.
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(DefaultContract.Note.CONTENT_URI, true, observer);
        fillData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected navigation index is saved next to the note, though onCreate reads back only
        // note_data.
        outState.putInt("selected_tab", getSupportActionBar().getSelectedNavigationIndex());
        outState.putString("note_data", DefaultFactory.serialize(mNote));
    }

    @Override
    public void saveNote(boolean dispatchAction, boolean silent) {
        if (checkFields()) {
            if (mNote.getStartTime() == 0) {
                Calendar calendar = Calendar.getInstance();
                mNote.setStartTime(calendar.getTimeInMillis() / 1000);
            }
            mNote.setSynchStatus(2);
            new CreateModifyNoteLocalCommand(mNote, 1).dispatchAction();
            if (dispatchAction) {
                this.finish();
            }
        }
    }

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            fillData();
        }

    };

    /**
     * Dialog button settings for this screen: SAVE as the positive button and DISCARD as the
     * negative one.
     */
    @Override
    public boolean hasPositiveButton() {
        return true;
    }

    @Override
    public String getPositiveButtonText() {
        return "SAVE";
    }

    @Override
    public boolean hasNegativeButton() {
        return true;
    }

    @Override
    public String getNegativeButtonText() {
        return "DISCARD";
    }

    @Override
    public void setNote(Note note) {
        // Stores the note returned by DefaultFactory.copy, then refreshes the sign-in state.
        mNote = DefaultFactory.copy(Note.class, note);
        fillData();
    }

}
