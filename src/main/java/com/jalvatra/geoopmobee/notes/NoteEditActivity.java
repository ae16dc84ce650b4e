/*
 * Screen for creating or editing a job's note, charge or part entry. onCreate reads the note and
 * job from saved state or intent extras as serialized strings; when only a note id is given, a
 * NoteLoader fetches the note, restarted in onResume and whenever the factory reports a new id.
 * fillData sets the icon, title and status banner and adds the type-specific editor fragment once.
 * The save paths validate, compute the subtotal, dispatch a local command on a copy of the note
 * and finish, while onPause stores unvalidated drafts. mNote, mEditMode and loadFromDb are shared
 * by all of these callbacks.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.NoteLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.files.AddFileFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Registered with the database factory in onCreate and removed in onDestroy; getListeningClass and
 * getObjectId give the class and id reported to the factory.
 */
@ContentView(R.layout.note_edit_fragment_activity)
public class NoteEditActivity extends
		BaseDialogWhenLargeActivity implements INoteFragment,
		LoaderManager.LoaderCallbacks<Note>,DefaultFactory.ObjectChangedIdListener {
	/**
	 * True when the note arrived with a positive id; selects the titles, the command mode in
	 * saveNote, and whether deleting is offered.
	 */
	private boolean mEditMode;
	/**
	 * Working note that the fragments read through getNote and replace through setNote; saveNote
	 * dispatches DefaultFactory.copy of it rather than this instance.
	 */
	private Note mNote;
	private Job mJob;
	/**
	 * Set only in onCreateOptionsMenu; setMenuItems returns early while it is still null.
	 */
	private MenuItem mSaveMenu;
	private MenuItem mDeleteMenu;
	/**
	 * When the note must first be loaded, the attachment is opened in onLoadFinished and the flag
	 * is then cleared so later loads don't reopen it.
	 */
	private boolean mViewAttachment;

	@InjectView(R.id.extra_info)
	private TextView extraInfo;
	/**
	 * Once set, setFragment returns at once, so repeated fillData calls from onResume and loads
	 * don't add a second editor.
	 */
	private RoboSherlockFragment fragment;
	/**
	 * Looked up in onCreate so a fragment the manager restored is reused instead of added again.
	 */
	private Fragment createdByFragment;

	/**
	 * Invoiced notes are refused with a message; otherwise a permitted user, or any draft with
	 * status 1, dispatches command mode 2, and a draft is set to status 6 first. The activity
	 * finishes in every case, including refusals.
	 */
	private void delete() {
		int synchStatus = mNote.getSynchStatus();
		if (mNote.getInvoiceId() > 0) {
			Utils.say(getString(R.string.note_invoiced_info));
		} else {
			if (Utils.isLoggedUserAbleToDeleteNotes(mNote) || synchStatus == 1) {
				if (synchStatus == 1) {
					mNote.setSynchStatus(6);
				}
				new CreateModifyNoteLocalCommand(mNote, 2).dispatchAction();
			} else {
				Utils.say(getString(R.string.note_not_mine_info));
			}
		}
		finish();
	}

	@SuppressWarnings("deprecation")
	private void fillData() {
		// onResume calls this before a loader returns, so mNote may still hold only an id.
		if (mNote != null) {

			// Types not listed here, such as TIMER, keep the current icon and title.
			switch (mNote.getNoteTypeEnumerated()) {

			case TIME:
				// Status DEFAULT gives the plain icon, any other status gives the quote variant.
				int icon = mNote.getStatusEnumerated() == Note.Status.DEFAULT ? R.drawable.icon_time
						: R.drawable.icon_quote_time;
				getSupportActionBar().setIcon(icon);
				setTitle(mEditMode ? R.string.edit_charge_title
						: R.string.add_charge_title);
				break;

			case PART:
				icon = mNote.getStatusEnumerated() == Note.Status.DEFAULT ? R.drawable.icon_part
						: R.drawable.icon_quote_part;
				getSupportActionBar().setIcon(icon);
				setTitle(mEditMode ? R.string.edit_part_title
						: R.string.add_part_title);
				break;

			case NOTE:
				getSupportActionBar().setIcon(R.drawable.icon_note);
				setTitle(mEditMode ? R.string.edit_note_title
						: R.string.add_note_title);
				break;

			default:
				break;
			}
			// The first match wins: invoiced, then not deletable by this user, then draft, so an
			// invoiced draft shows the invoiced text.
			if (mNote.isInvoiced()) {
				extraInfo.setVisibility(View.VISIBLE);
				extraInfo.setText(R.string.note_invoiced_info);
				extraInfo.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_locked_dark, 0, 0, 0);
			} else if (!Utils.isLoggedUserAbleToDeleteNotes(mNote)) {
				extraInfo.setVisibility(View.VISIBLE);
				extraInfo.setText(R.string.note_not_mine_info);
				extraInfo.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_locked_dark, 0, 0, 0);
			} else if (mNote.getSynchStatus() == 1) {
				extraInfo.setVisibility(View.VISIBLE);
				extraInfo.setText(R.string.draft);
				extraInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				extraInfo.setVisibility(View.GONE);
			}
			setFragment();
			GeoopBroadcastReceiver.sendBroadcast(this, DefaultContract.Note.buildNoteIdUri(mNote.getId()));
		}
	}

	@Override
	public String getNegativeButtonText() {
		return getString(R.string.delete);
	}

	@Override
	public Note getNote() {
		return mNote;
	}

	@Override
	public String getPositiveButtonText() {
		return getString(R.string.save);
	}

	/**
	 * Delete is offered only for existing notes in edit mode that aren't invoiced and that the
	 * user may delete.
	 */
	@Override
	public boolean hasNegativeButton() {
		return mNote != null && !mNote.isInvoiced()
				&& Utils.isLoggedUserAbleToDeleteNotes(mNote) && mEditMode;
	}

	@Override
	public boolean hasPositiveButton() {
		return mNote != null && !mNote.isInvoiced();
	}

	/**
	 * True when the intent carried no serialized note and mNote holds only an id; until
	 * onLoadFinished clears it, the menu states and the attachment view wait for the loaded note.
	 */
	private boolean loadFromDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GeoopApplication.dbFactory.addObjectChangedListener(this);
		// Restored state takes priority over the intent so edits survive recreation; this branch
		// never sets loadFromDb.
		if (savedInstanceState != null) {
			mNote = DefaultFactory.deserialize(
					savedInstanceState.getString("note_data"), Note.class);
			mJob = DefaultFactory.deserialize(
					savedInstanceState.getString("job_data"), Job.class);
			mEditMode = savedInstanceState.getBoolean("edit_mode");
		} else {
			Intent intent = getIntent();
			mJob = DefaultFactory.deserialize(
					intent.getStringExtra("job_data"), Job.class);
			mNote = DefaultFactory.deserialize(
					intent.getStringExtra("note_data"), Note.class);
			if (mNote == null) {
				mNote = new Note();
				// A missing note_id gives -1, which is neither 0 nor positive: edit mode stays off
				// and no timestamp id is assigned.
				mNote.setId(intent.getLongExtra("note_id", -1l));
				loadFromDb = true;
			}
			mEditMode = mNote.getId() > 0 ? true : false;
			// Only an id of exactly 0 becomes a new draft, with the current time in milliseconds
			// as its local id and status 1.
			if (mNote.getId() == 0) {
				mNote.setId(Calendar.getInstance().getTimeInMillis());
				mNote.setSynchStatus(1);
			}
		}
		// Only the restored-state branch can reach here with a null note, when the saved string
		// doesn't deserialize.
		if (mNote == null) {
			finish();
			return;
		}
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mViewAttachment = getIntent().getBooleanExtra("view_attachment", false);
		createdByFragment = getSupportFragmentManager().findFragmentById(R.id.created_by_fragment);
		// With loadFromDb set, showAttachment runs in onLoadFinished once the real note is
		// present.
		if (!loadFromDb) {
			if (mViewAttachment) {
				showAttachment();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GeoopApplication.dbFactory.removeObjectChangedListener(this);
	}

	private void restartLoader() {
		getSupportLoaderManager().restartLoader(270606484, null, this);
	}

	@Override
	public Loader<Note> onCreateLoader(int id, Bundle args) {
		// Uses the id mNote holds when the loader is created, so onObjectChangedId sets the new id
		// before restarting.
		return new NoteLoader(this, mNote.getId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.note_edit_fragment_activity,
				menu);
		if (mNote != null) {
			mSaveMenu = menu.findItem(R.id.save);
			mDeleteMenu = menu.findItem(R.id.delete);
			// While loading, onLoadFinished calls setMenuItems instead.
			if (!loadFromDb){
				setMenuItems();
			}
			}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoadFinished(Loader<Note> loader, Note note) {
		if (note != null) {
			loadFromDb = false;
			// Computed from the previous mNote's id, the id the loader was built with, before the
			// loaded note replaces it.
			mEditMode = mNote.getId() > 0 ? true : false;
			mNote = note;
			setMenuItems();
			if (mJob == null) {
				try {
					// Falls back to the job named by the note's job id; on SQLException the error
					// is logged and mJob stays null.
					mJob = (Job) GeoopApplication.dbFactory.getJobsRepository().queryForId(mNote.getJob());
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
	public void onNegativeButton() {
		showDelete();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the attachment flag is acted on; the note isn't reloaded.
		if (intent.getBooleanExtra("view_attachment", false)) {
			showAttachment();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.delete:
			showDelete();
			return true;
		case R.id.save:
			// Disabled to block repeat taps; saveNote re-enables it when validation fails or the
			// note is invoiced.
			mSaveMenu.setEnabled(false);
			mNote.setSynchStatus((mEditMode && Utils.isIDServerID_Millis(mNote.getId()) ? 5
					: 2));
			saveNote(true, false);
			
			// Requested even when saveNote returned early after failed validation.
			GeoopApplication.instance().requestImmediateBackgroundSync(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNote != null) {
			// Drafts are stored without validation, so incomplete input is kept; the activity
			// isn't finished because validate is false.
			if (mNote.getSynchStatus() == 1 && !mNote.isInvoiced()) {
				saveNote(false, false);
				if (!isDraft()) {
					Utils.say("Saved as a draft");
				}
			}
		}
	}

	@Override
	public boolean onPositiveButton() {
		// Same status rule as the menu save, but this path neither disables the menu item nor
		// requests a sync.
		mNote.setSynchStatus(mEditMode && Utils.isIDServerID_Millis(mNote.getId()) ? 5 : 2);
		saveNote(true, false);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loadFromDb)
			restartLoader();
		fillData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys as the intent extras, and onCreate reads them back.
		outState.putString("note_data", DefaultFactory.serialize(mNote));
		outState.putString("job_data", DefaultFactory.serialize(mJob));
		outState.putBoolean("edit_mode", mEditMode);
	}

	protected boolean checkNote() {
		switch (mNote.getNoteTypeEnumerated()) {
		case TIME:
			// The negated comparison also rejects NaN: a quantity of 0.005 fails, 0.01 passes.
			if (!(mNote.getQuantity() >= 0.01f)) {
				Utils.say("Quantity must be greater than zero.");
				return false;
			}
			if (TextUtils.isEmpty(mNote.getDescription())) {
				Utils.say(R.string.please_enter_a_description);
				return false;
			}
			// A charge rate is required only for users without the view-rates flag.
			if (!GeoopSession.getInstance().getLoggedUser().isHasViewRates()) {
				Ln.d("item code/charge/part attached to job:"
						+ mNote.getItemCode());
				if (Utils.isEmpty(mNote.getItemCode())) {
					Utils.say("Please select a charge rate");
					return false;
				}
			}
			break;
		case PART:
			if (TextUtils.isEmpty(mNote.getItemCode())) {
				Utils.say("Please Enter an ItemCode");
				return false;
			}
			if (!(mNote.getQuantity() >= 0.01f)) {
				Utils.say("Quantity must be greater than zero.");
				return false;
			}
			if (TextUtils.isEmpty(mNote.getDescription())) {
				Utils.say(R.string.please_enter_a_description);
				return false;
			}
			break;
		case NOTE:
			if (TextUtils.isEmpty(mNote.getDescription())) {
				Utils.say(R.string.please_enter_a_description);
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void saveNote(final boolean validate, final boolean newId) {
		// On failure the save item is re-enabled and the activity stays open for correction.
		if(validate && !checkNote()){
			mSaveMenu.setEnabled(true);
			return;
		}
		if (mNote.getInvoiceId() > 0) {
			mSaveMenu.setEnabled(true);
			Utils.say(getString(R.string.note_invoiced_info));
		} else {
			Float unitCost = mNote.getUnitCost();
			if (unitCost != null) {
				// For example, quantity 2.5 and unit cost 40 give a subtotal of 100.0; a null unit
				// cost leaves the subtotal unchanged.
				mNote.setSubTotal(mNote.getQuantity() * unitCost);
			}
			
			Note clone = DefaultFactory.copy(Note.class, mNote);
			// With newId set, the copy gets a fresh millisecond timestamp id while mNote keeps its
			// own.
			if (newId) {
				clone.setId(new Date().getTime());
			}
			// Mode 1 is sent when not in edit mode, 0 otherwise.
			CreateModifyNoteLocalCommand action = new CreateModifyNoteLocalCommand(clone, !mEditMode ? 1 : 0);
			action.setOnExtraThread(false);
			action.dispatchAction();
			// Only validated saves close the screen; onPause saves leave it open.
			if (!isFinishing() && validate) {
				finish();
			}
				// New notes that are no longer drafts get their id reset
				if (mNote.getSynchStatus() != 1) {
					if (!mEditMode) {
						mNote.setId(0l);
					}
				}
		}
	}

	/**
	 * NOTE type gets no editor, only the created-by fragment in edit mode; PART and TIME also get
	 * the is-quote fragment. Any exception, including a null mJob, is logged and nothing is added.
	 */
	private void setFragment() {
		try{
			if (fragment != null) {
				return;
			}
			// 0 for edit mode, 1 for a new note.
			int create_mode = mEditMode ? 0 : 1;
			Client client = mJob.getClient();
			Client billingClient = mJob.getBillingClient();
			long clientId = 0;
			long billingClientId = 0;
			if(client != null){
				clientId = client.getId();
			}
			if(billingClient != null){
				billingClientId = billingClient.getId();
			}
			switch (mNote.getNoteTypeEnumerated())
			{
				case TIME:
					fragment = NoteChargeFragment.newInstance(create_mode, clientId, billingClientId);
					break;
				case PART:
					fragment = NotePartsFragment.newInstance(create_mode, clientId, billingClientId);
					break;
				case TIMER:
					fragment = NoteTimerFragment.newInstance(create_mode, clientId, billingClientId);
					break;
				default:
					break;
			}
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The tag check stops a second editor after recreation, when the field is null but the
			// manager already holds one.
			if (fragment != null && getSupportFragmentManager().findFragmentByTag("note_fragment") == null) {
				transaction.add(R.id.fragment_container, fragment, "note_fragment");
			}
			Note.NoteType type = mNote.getNoteTypeEnumerated();
			if (type == Note.NoteType.PART || type == Note.NoteType.TIME) {
				transaction.add(R.id.is_quote_fragment, new NoteIsQuoteFragment());
			} else if (mEditMode) {
				if (createdByFragment == null) {
					createdByFragment = new NoteCreatedByFragment();
					transaction.add(R.id.created_by_fragment, createdByFragment);
				}
			}
			// Allowing state loss lets this run from loader callbacks that can arrive after the
			// state has been saved.
			transaction.commitAllowingStateLoss();
		}catch (Throwable throwable){
			Ln.e(throwable);
		}
	}

	/**
	 * Drafts show an enabled Discard item; otherwise delete is enabled only for non-invoiced notes
	 * the user may delete.
	 */
	private void setMenuItems() {
		if (mSaveMenu == null) {
			return;
		}
		mSaveMenu.setEnabled(!mNote.isInvoiced());
		if (isDraft()) {
			mDeleteMenu.setTitle(R.string.discard);
			mDeleteMenu.setEnabled(true);
		} else {
			if (!mNote.isInvoiced()
					&& Utils.isLoggedUserAbleToDeleteNotes(mNote)) {
				mDeleteMenu.setEnabled(true);
			} else {
				mDeleteMenu.setEnabled(false);
			}
		}
	}

	/**
	 * fillData reruns for the new note, but the existing editor fragment is kept.
	 */
	@Override
	public void setNote(Note note) {
		mNote = note;
		fillData();
	}

	@Override
	public void showAttachment() {
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.add_file_fragment);
		if (f != null && (f instanceof AddFileFragment)) {
			((AddFileFragment) f)
					.viewFile(6);
		}
	}
	
	private boolean isDraft(){
		// New notes count as drafts even before their status is set to 1.
		return mNote.getSynchStatus() == 1||!mEditMode;
	}
	
	private void showDelete(){
		List<String> list = new ArrayList<>();
		// The dialog title is this word and the note type string joined by a space.
		list.add(isDraft() ? "Discard" : "Delete");
		list.add(mNote.getNoteType());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Utils.join(list," ",""));
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	public void onObjectChangedId(Class<?> clazz, long oldID, long newID) {
			mNote.setId(newID);
			restartLoader();

	}

	@Override
	public Class<?> getListeningClass() {
		return Note.class;
	}

	@Override
	public long getObjectId() {
		// 0 when no note is held.
		return mNote != null ? mNote.getId() : 0;
	}

	@Override
	public void onLoaderReset(Loader<Note> loader) {
	}

	@Override
	public void noteModified(Note note) {
	}

    @Override
    public void saveVisible(boolean visible) {
    }
}
