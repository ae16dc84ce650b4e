/*
 * Drives the screen for adding or editing one job note, part, time charge or timer entry. The
 * note, job and client arrive as serialized strings, from saved state first and otherwise from the
 * launching intent. If only a note id is given, a placeholder note is built and a NoteLoader
 * replaces it with the stored note. The loader is restarted in onResume, and again whenever the
 * database factory reports an id change. fillData then sets the title, icon and lock or draft
 * banner, and adds the type-specific child fragments once. Saves and deletes go to a
 * NoteEditPresenter created at the end of onCreate; successSaveNotes, failedSaveNotes and
 * showMessage are the view-side callbacks of NoteEditContract.
 */
package com.jalvatra.geoopmobee.notes.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.NoteLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.files.AddFileFragment;
import com.jalvatra.geoopmobee.notes.INoteFragment;
import com.jalvatra.geoopmobee.notes.NoteChargeFragment;
import com.jalvatra.geoopmobee.notes.NoteCreatedByFragment;
import com.jalvatra.geoopmobee.notes.NoteIsQuoteFragment;
import com.jalvatra.geoopmobee.notes.NotePartsFragment;
import com.jalvatra.geoopmobee.notes.NoteTimerFragment;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.note_edit_fragment_activity)
public class NoteEditActivity extends BaseDialogWhenLargeActivity implements INoteFragment, LoaderManager.LoaderCallbacks<Note>, DefaultFactory.ObjectChangedIdListener, NoteEditContract.NoteEditViewContract {

    /**
     * Banner shown by fillData for invoiced notes, notes the user may not delete, and drafts, in
     * that order of priority; hidden otherwise.
     */
    @InjectView(R.id.extra_info)
    private TextView extraInfo;

    /**
     * Many methods dereference this without a null check, so they rely on onCreate having produced
     * a note; the loader result and setNote replace it wholesale.
     */
    private Note mNote;
    private MenuItem mSaveMenu;
    /**
     * True when the note had a positive id when opened. It picks the edit or add titles, the saved
     * synch status (5 or 2) and the presenter action code.
     */
    private boolean mEditMode;
    private Job mJob;
    private Client mClient;
    private MenuItem mDeleteMenu;
    private Fragment createdByFragment;
    /**
     * Read from the intent; when the note is still loading, the attachment is shown in
     * onLoadFinished and this flag is then cleared.
     */
    private boolean mViewAttachment;
    /**
     * Set when only an id was passed. While true, onResume restarts the loader and
     * onCreateOptionsMenu leaves the menu items unconfigured.
     */
    private boolean loadFromDb = false;
    /**
     * Once this is non-null, setFragment returns early, so the type-specific fragment is added at
     * most once per activity instance.
     */
    private RoboSherlockFragment fragment;
    /**
     * Stays null until the end of onCreate; onDestroy checks for this because onCreate can finish
     * early without creating it.
     */
    private NoteEditContract.NoteEditPresenterContract presenter = null;

    /**
     * Checks run in order. An invoice id above zero blocks deletion outright. A note the user may
     * not delete can still be removed while it is a draft (status 1). Otherwise the removal goes
     * to the presenter.
     */
    private void delete() {

        int synchStatus = mNote.getSynchStatus();

        if (mNote.getInvoiceId() > 0) {
            Utils.say(getString(R.string.note_invoiced_info));
        } else if (!Utils.isLoggedUserAbleToDeleteNotes(mNote) && synchStatus != 1) {
            Utils.say(getString(R.string.note_not_mine_info));
        } else {
            presenter.updateNote(mNote, 2, true);
        }
    }

    /**
     * Does nothing while mNote is null. Only NOTE, PART and TIME set an icon and title here. It
     * runs on each resume, after each load and from setNote.
     */
    private void fillData() {
        if (mNote != null) {
            switch (mNote.getNoteTypeEnumerated()) {
                case NOTE:
                    getSupportActionBar().setIcon(R.drawable.icon_note);
                    setTitle(mEditMode ? R.string.edit_note_title : R.string.add_note_title);
                    break;
                case PART:
                    // A part or charge whose status is not DEFAULT gets the quote variant of its
                    // icon.
                    int resourceId = mNote.getStatusEnumerated() == Note.Status.DEFAULT ? R.drawable.icon_part : R.drawable.icon_quote_part;
                    getSupportActionBar().setIcon(resourceId);
                    setTitle(mEditMode ? R.string.edit_part_title : R.string.add_part_title);
                    break;
                case TIME:
                    resourceId = mNote.getStatusEnumerated() == Note.Status.DEFAULT ? R.drawable.icon_time : R.drawable.icon_quote_time;
                    getSupportActionBar().setIcon(resourceId);
                    setTitle(mEditMode ? R.string.edit_charge_title : R.string.add_charge_title);
                    break;
            }
            if (mNote.isInvoiced()) {
                extraInfo.setVisibility(View.VISIBLE);
                extraInfo.setText(R.string.note_invoiced_info);
                extraInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_locked_dark, 0, 0, 0);
            } else if (!Utils.isLoggedUserAbleToDeleteNotes(mNote)) {
                extraInfo.setVisibility(View.VISIBLE);
                extraInfo.setText(R.string.note_not_mine_info);
                extraInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_locked_dark, 0, 0, 0);
            } else if (mNote.getSynchStatus() == 1) {
                extraInfo.setVisibility(View.VISIBLE);
                extraInfo.setText(R.string.draft);
                extraInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                extraInfo.setVisibility(View.GONE);
            }
            // fillData can run many times; setFragment's own guards keep child fragments from
            // being added twice.
            setFragment();
            // Sent on every fillData call, so each resume and each load re-sends the note's URI.
            GeoopBroadcastReceiver.sendBroadcast(this, DefaultContract.Note.buildNoteIdUri(mNote.getId()));
        }
    }

    // Synch status 1 marks a draft; a note that is not being edited is also treated as one
    private boolean isDraft() {
        return mNote.getSynchStatus() == 1 || !mEditMode;
    }

    private void restartLoader() {
        // restartLoader discards the previous loader, so onCreateLoader builds a fresh NoteLoader
        // with the current mNote id, which matters after onObjectChangedId has changed that id.
        getSupportLoaderManager().restartLoader(270606484, null, this);
    }

    /**
     * Does nothing for a null client. The cast assumes the layout's add_file_fragment is an
     * AddFileFragment.
     */
    private void setClientToAddFileFragment(Client client) {
        if (client == null)
            return;
        ((AddFileFragment) getSupportFragmentManager().findFragmentById(R.id.add_file_fragment)).setClient(client);
    }

    private void setFragment() {
        try {
            if (fragment != null)
                return;
            // The flag passed to the fragments is inverted: 0 for editing an existing note, 1 for
            // a new one.
            int edit = mEditMode ? 0 : 1;
            // If mJob is still null this throws before fragment is assigned. The catch below logs
            // it and nothing is added, so a later fillData, for example after the loader sets
            // mJob, tries again.
            Client client = mJob.getClient();
            Client client2 = mJob.getBillingClient();
            // A missing client or billing client is passed as id 0.
            long clientId = client != null ? client.getId() : 0;
            long billClientId = client2 != null ? client2.getId() : 0;
            // NOTE has no case here, so fragment stays null for notes. setFragment then runs in
            // full on every fillData, and only the createdByFragment check prevents duplicates.
            switch (mNote.getNoteTypeEnumerated()) {
                case PART:
                    fragment = NotePartsFragment.newInstance(edit, clientId, billClientId);
                    break;
                case TIME:
                    fragment = NoteChargeFragment.newInstance(edit, clientId, billClientId);
                    break;
                case TIMER:
                    fragment = NoteTimerFragment.newInstance(edit, clientId, billClientId);
                    break;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag lookup avoids re-adding after recreation, when the fragment manager has
            // restored the old fragment but this field starts out null again.
            if (fragment != null && getSupportFragmentManager().findFragmentByTag("note_fragment") == null) {
                transaction.add(R.id.fragment_container, fragment, "note_fragment");
            }

            // Parts and time charges get the is-quote fragment. Every other type gets the
            // created-by fragment, and only when editing an existing note.
            switch (mNote.getNoteTypeEnumerated()) {
                case PART:
                case TIME:
                    if (getSupportFragmentManager().findFragmentById(R.id.is_quote_fragment) == null)
                        transaction.add(R.id.is_quote_fragment, new NoteIsQuoteFragment());
                    break;
                default:
                    if (mEditMode && createdByFragment == null) {
                        createdByFragment = new NoteCreatedByFragment();
                        transaction.add(R.id.created_by_fragment, createdByFragment);
                    }
            }

            // Allowing state loss keeps a commit that arrives after onSaveInstanceState, for
            // example from onLoadFinished, from throwing; such a transaction may be dropped.
            transaction.commitAllowingStateLoss();

        } catch (Throwable e) {
            Ln.e(e);
        }
    }

    /**
     * Returns until the menu exists. Both onCreateOptionsMenu and onLoadFinished call this, so
     * either order of menu creation and load completion ends configured. It assumes mDeleteMenu is
     * set whenever mSaveMenu is.
     */
    private void setMenuItems() {
        if (mSaveMenu == null)
            return;

        mSaveMenu.setEnabled(!mNote.isInvoiced());

        // The draft test comes first, so a draft, including any note not in edit mode, can always
        // be discarded, whatever its invoice state.
        if (isDraft()) {
            mDeleteMenu.setTitle(R.string.discard);
            mDeleteMenu.setEnabled(true);
        } else if (!mNote.isInvoiced() && Utils.isLoggedUserAbleToDeleteNotes(mNote)) {
            mDeleteMenu.setEnabled(true);
        } else {
            mDeleteMenu.setEnabled(false);
        }
    }

    /**
     * The title joins "Discard" or "Delete" with the note's type string, separated by a space. OK
     * runs delete(), which repeats the permission checks.
     */
    private void showDelete() {
        ArrayList<String> ar = new ArrayList<String>();
        ar.add(isDraft() ? "Discard" : "Delete");
        ar.add(mNote.getNoteType());
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(Utils.join(ar, " ", ""));
        b.setMessage("Are you sure?");
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * Returns false after showing the first failing message. NOTE needs only a description. PART
     * needs an item code, a quantity and a description. TIME needs a quantity and a description,
     * plus an item code when the user cannot view rates. Any other type passes.
     */
    public boolean checkNote() {
        switch (mNote.getNoteTypeEnumerated()) {
            case NOTE:
                if (TextUtils.isEmpty(mNote.getDescription())) {
                    Utils.say(R.string.please_enter_a_description);
                    return false;
                }
                break;
            case PART:
                if (TextUtils.isEmpty(mNote.getItemCode())) {
                    Utils.say("Please Enter an ItemCode");
                    return false;
                }
                // The negated comparison also rejects NaN. For example, a quantity of 0.005 fails
                // and 0.01 passes.
                if (!(mNote.getQuantity() >= 0.01f)) {
                    Utils.say("Quantity must be greater than zero.");
                    return false;
                }
                if (TextUtils.isEmpty(mNote.getDescription())) {
                    Utils.say(R.string.please_enter_a_description);
                    return false;
                }
                break;
            case TIME:
                if (!(mNote.getQuantity() >= 0.01f)) {
                    Utils.say("Quantity must be greater than zero.");
                    return false;
                }
                if (TextUtils.isEmpty(mNote.getDescription())) {
                    Utils.say(R.string.please_enter_a_description);
                    return false;
                }
                // Users without rate access cannot type their own rate, so a charge rate, stored
                // as the item code, must be chosen.
                boolean canViewRates = GeoopSession.getInstance().getLoggedUser().isHasViewRates();
                if (!canViewRates) {
                    Ln.d("item code/charge/part attached to job:" + mNote.getItemCode());
                    if (Utils.isEmpty(mNote.getItemCode())) {
                        Utils.say("Please select a charge rate");
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public Class<?> getListeningClass() {
        return Note.class;
    }

    @Override
    public String getNegativeButtonText() {
        return getString(R.string.delete);
    }

    @Override
    public Note getNote() {
        return mNote;
    }

    /**
     * Returns 0 before a note exists.
     */
    @Override
    public long getObjectId() {
        return mNote != null ? mNote.getId() : 0;
    }

    @Override
    public String getPositiveButtonText() {
        return getString(R.string.save);
    }

    @Override
    public boolean hasNegativeButton() {
        // Offered only for existing, non-invoiced notes that the user may delete.
        return mNote != null && !mNote.isInvoiced() && Utils.isLoggedUserAbleToDeleteNotes(mNote) && mEditMode;
    }

    @Override
    public boolean hasPositiveButton() {
        return mNote != null && !mNote.isInvoiced();
    }

    /**
     * Saved state takes precedence over the intent. The object-changed listener registered here is
     * removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeoopApplication.dbFactory.addObjectChangedListener(this);

        if (savedInstanceState != null) {
            mNote = DefaultFactory.deserialize(savedInstanceState.getString("note_data"), Note.class);
            mJob = DefaultFactory.deserialize(savedInstanceState.getString("job_data"), Job.class);
            mClient = DefaultFactory.deserialize(savedInstanceState.getString("client_data"), Client.class);
            setClientToAddFileFragment(mClient);
            mEditMode = savedInstanceState.getBoolean("edit_mode");
        } else {
            final Intent intent = getIntent();
            mJob = DefaultFactory.deserialize(intent.getStringExtra("job_data"), Job.class);
            mNote = DefaultFactory.deserialize(intent.getStringExtra("note_data"), Note.class);
            mClient = DefaultFactory.deserialize(intent.getStringExtra("client_data"), Client.class);
            setClientToAddFileFragment(mClient);
            // With no serialized note, a placeholder carries only the id from note_id (-1 if the
            // extra is absent), and the loader fills in the rest.
            if (mNote == null) {
                mNote = new Note();
                mNote.setId(intent.getLongExtra("note_id", -1));
                loadFromDb = true;
            }
            // An id of -1 from a missing extra gives add mode and also skips the temporary-id
            // branch below.
            mEditMode = mNote.getId() > 0;

            // A new note gets a temporary time-based id and starts as a draft
            if (mNote.getId() == 0) {
                mNote.setId(Calendar.getInstance().getTimeInMillis());
                mNote.setSynchStatus(1);
            }
        }

        // The restored-state path builds no fallback Note, so this guard matters there.
        if (mNote == null) {
            finish();
            return;
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read from the original intent even after recreation; onNewIntent handles later requests.
        mViewAttachment = getIntent().getBooleanExtra("view_attachment", false);
        createdByFragment = getSupportFragmentManager().findFragmentById(R.id.created_by_fragment);

        // When loading from the database, this is deferred to onLoadFinished, once the note
        // exists.
        if (!loadFromDb && mViewAttachment) {
            showAttachment();
        }

        presenter = new NoteEditPresenter(this);
    }

    @Override
    public Loader<Note> onCreateLoader(int id, Bundle args) {
        // Uses whatever id mNote holds at restart time.
        return new NoteLoader(this, mNote.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.note_edit_fragment_activity, menu);
        if (mNote != null) {
            mSaveMenu = menu.findItem(R.id.save);
            mDeleteMenu = menu.findItem(R.id.delete);
            // The placeholder note has no real status yet, so the menu waits for onLoadFinished to
            // call setMenuItems.
            if (!loadFromDb)
                setMenuItems();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GeoopApplication.dbFactory.removeObjectChangedListener(this);
        if (presenter != null)
            presenter.clear();
    }

    @Override
    public void onNegativeButton() {
        showDelete();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("view_attachment", false)) {
            showAttachment();
        }
    }

    /**
     * Adopts newId without comparing oldId to the current note's id, then reloads so the loader
     * queries the new id.
     */
    @Override
    public void onObjectChangedId(Class<?> clazz, long oldId, long newId) {
        mNote.setId(newId);
        restartLoader();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // Save is disabled first. saveNote re-enables it on a validation failure or an
                // invoiced note, and that re-enabled state is the signal to stop before calling
                // the presenter.
                mSaveMenu.setEnabled(false);
                // Status 5 only for an edit whose id passes Utils.isIDServerID_Millis; otherwise
                // 2. A new note, with mEditMode false, always gets 2.
                mNote.setSynchStatus(mEditMode && Utils.isIDServerID_Millis(mNote.getId()) ? 5 : 2);
                saveNote(true, false);
                if (mSaveMenu.isEnabled())
                    return true;
                // Action code 1 for a new note, 0 for an edit.
                presenter.updateNote(mNote, !mEditMode ? 1 : 0, true);
                return true;
            case R.id.delete:
                showDelete();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNote != null) {
            if (mNote.getSynchStatus() == 1 && !mNote.isInvoiced()) {
                // Saves without validation, so an incomplete draft is still kept.
                saveNote(false, false);
                if (!isDraft())
                    Utils.say("Saved as a draft");
            }
        }
    }

    @Override
    public boolean onPositiveButton() {
        // Unlike the menu save, this sets 5 for any edit without the server-id test and returns
        // true whatever saveNote's validation result.
        mNote.setSynchStatus(mEditMode ? 5 : 2);
        saveNote(true, false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume until a load succeeds and clears the flag.
        if (loadFromDb) {
            restartLoader();
        }
        fillData();
    }

    /**
     * Writes the same four keys onCreate reads back. mViewAttachment and loadFromDb are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("note_data", DefaultFactory.serialize(mNote));
        outState.putString("job_data", DefaultFactory.serialize(mJob));
        outState.putString("client_data", DefaultFactory.serialize(mClient));
        outState.putBoolean("edit_mode", mEditMode);
    }

    /**
     * Passing false for checkNote skips validation. An invoiced note (invoice id above zero)
     * re-enables Save, shows a message and returns. Otherwise the subtotal is recomputed and a
     * copy is made; with sendBackgroundSync the copy gets a fresh time-based id. mSaveMenu must
     * exist by the time this runs.
     */
    @Override
    public void saveNote(boolean checkNote, boolean sendBackgroundSync) {
        if (!checkNote || checkNote()) {

            if (mNote.getInvoiceId() > 0) {
                mSaveMenu.setEnabled(true);
                Utils.say(getString(R.string.note_invoiced_info));
                return;
            }

            Float u = mNote.getUnitCost();
            if (u != null) {
                // For example, quantity 2 and unit cost 15.5 give a subtotal of 31.0. With no unit
                // cost, the subtotal is left unchanged.
                mNote.setSubTotal(mNote.getQuantity() * u);
            }

            Note noteCopy = DefaultFactory.copy(Note.class, mNote);

            if (sendBackgroundSync) {
                noteCopy.setId(new Date().getTime());
            }
        } else {
            // Re-enabling Save here is how onOptionsItemSelected detects the failed validation.
            mSaveMenu.setEnabled(true);
        }
    }

    @Override
    public void setNote(Note mNote) {
        this.mNote = mNote;
        fillData();
    }

    @Override
    public void showAttachment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.add_file_fragment);
        // Skips silently when the attachment fragment is absent or of another type.
        if (f != null && f instanceof AddFileFragment) {
            ((AddFileFragment) f).viewFile(6);
        }
    }

    @Override
    public void showMessage(@Nullable String errorMsg) {
        // Shown as an app notification built from the API error text; the message may be null.
        GopNotificationManager.displayNotification(InfoNotificationUtils.apiNotificationError(errorMsg, null));
    }

    @Override
    public void noteModified(Note notes) {

    }

    /**
     * Finishes only when asked and not already finishing. After that, a new note whose status is
     * no longer draft has its id reset to 0.
     */
    @Override
    public void successSaveNotes(boolean finish) {
        if (!isFinishing() && finish) {
            finish();
        }
        if (mNote.getSynchStatus() != 1 && !mEditMode) {
            mNote.setId(0);
        }
    }

    @Override
    public void failedSaveNotes() {

    }

    /**
     * mEditMode is worked out from the placeholder's id before mNote is replaced, so a positive
     * note_id means edit mode. If the note has no job yet, its job is read from the ORMLite jobs
     * table and that job's client is passed to the add-file fragment.
     */
    @Override
    public void onLoadFinished(Loader<Note> loader, Note data) {
        if (data != null) {
            this.loadFromDb = false;
            mEditMode = mNote.getId() > 0;
            mNote = data;
            setMenuItems();
            if (mJob == null) {
                try {
                    Dao<Job, Long> jobRepo = GeoopApplication.dbFactory.getJobsRepository();
                    mJob = jobRepo.queryForId(mNote.getJob());
                    Client client = mJob.getClient();
                    setClientToAddFileFragment(client);
                } catch (SQLException e) {
                    GeoopApplication.getBugTraker().logAndSendError(e);
                }
            }
            fillData();
            if (mViewAttachment) {
                showAttachment();
                mViewAttachment = false;
            }
        } else if (mNote.getId() > 0) {
            findViewById(android.R.id.content).setVisibility(View.GONE);
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Note> loader) {
    }

    @Override
    public void saveVisible(boolean visible) {

    }

}
