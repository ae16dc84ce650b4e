/*
 * Edits a timed note passed in as serialized data, along with a customer id and a billing client
 * id. onCreate restores the note, fills a missing quantity from elapsed time and hands the ids to
 * the charge fragment. Saving validates, marks the note as a time entry and dispatches a local
 * note command whose mode (0 or 1) depends on sync status. Deleting confirms first, removes any
 * attachment file and dispatches mode 2. Hosted fragments reach the same note through the
 * INoteFragment methods.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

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
import com.jalvatra.geoopmobee.files.AttachmentManager;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.edit_timer_fragment_activity)
public class EditTimerActivity extends BaseDialogWhenLargeActivity implements
		INoteFragment {
	/**
	 * The note being edited; hosted fragments share it through getNote, and it is saved to
	 * instance state as serialized text.
	 */
	private Note mNote;
	private long mCustomerId;
	private long billingClientId;

	/**
	 * Shows a message and returns false at the first failing check, so the order of checks decides
	 * which message appears. The negated test also rejects NaN: 0.005 or NaN fails, 0.01 passes.
	 */
	private boolean checkFields() {

		float quantity = mNote.getQuantity();
		if (!(quantity >= 0.01F)) {

			Utils.say("Quantity must be greater than zero.");

			return false;
		}

		String description = mNote.getDescription();
		if (TextUtils.isEmpty(description)) {
			Utils.say(R.string.please_enter_a_description);
			return false;
		}

		// An item code is required only when the session's logged user lacks the view-rates flag.
		if (!GeoopSession.getInstance().getLoggedUser().isHasViewRates()) {

			final String itemCode = mNote.getItemCode();

			Ln.d("item code/charge/part attached to job:" + itemCode);

			if (Utils.isEmpty(itemCode)) {
				Utils.say("Please select a charge rate");
				return false;
			}
		}

		return true;

	}

	/**
	 * Only sync status 1 is changed, to 6; any other status is dispatched as it is. The activity
	 * finishes right after dispatch without waiting for a result.
	 */
	private void delete() {
		if (mNote.getSynchStatus() == 1) {
			mNote.setSynchStatus(6);
		}

		if (mNote.hasAttachment()) {
			AttachmentManager.getInstance(getApplicationContext()).delete(
					mNote.getAttachmentName());
		}

		new CreateModifyNoteLocalCommand(mNote, 2).dispatchAction();

		finish();
	}

	public void fillData() {

	}

	@Override
	public Note getNote() {
		return mNote;
	}

	@Override
	public String getNegativeButtonText() {
		return getString(R.string.delete);
	}

	@Override
	public String getPositiveButtonText() {
		return getString(R.string.save);
	}

	@Override
	public boolean hasNegativeButton() {
		return true;
	}

	@Override
	public boolean hasPositiveButton() {
		return true;
	}

	@Override
	public void noteModified(Note note) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the intent, so edits made since launch survive recreation; missing
		// ids default to 0.
		if (savedInstanceState != null) {
			mNote = DefaultFactory.deserialize(
					savedInstanceState.getString("note_data"), Note.class);
			mCustomerId = savedInstanceState.getLong("customer_id", 0);
			billingClientId = savedInstanceState.getLong(
					"billing_client_id", 0);

		} else {
			mNote = DefaultFactory.deserialize(
					getIntent().getStringExtra("note_data"), Note.class);
			mCustomerId = getIntent().getLongExtra("customer_id", 0);
			billingClientId = getIntent().getLongExtra(
					"billing_client_id", 0);
		}

		// Runs before super.onCreate so the note is complete if fragments attach there;
		// NoteActionFragment reads getNote in its onAttach.
		setQuantity();

		super.onCreate(savedInstanceState);

		Fragment chargeFragment = getSupportFragmentManager()
				.findFragmentById(R.id.charge_fragment);

		// The ids are passed only when the fragment found is a NoteChargeFragment.
		if (chargeFragment != null
				&& chargeFragment instanceof NoteChargeFragment) {
			((NoteChargeFragment) chargeFragment)
					.setCustomerId(mCustomerId);
			((NoteChargeFragment) chargeFragment)
					.setBillingClientId(billingClientId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.note_edit_fragment_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNegativeButton() {
		showDelete();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.save:
			saveNote(true, false);
			return true;
		case R.id.delete:
			showDelete();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPositiveButton() {
		saveNote(true, false);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String serialize = DefaultFactory.serialize(mNote);
		outState.putString("note_data", serialize);
		outState.putLong("customer_id", mCustomerId);
		outState.putLong("billing_client_id", billingClientId);
	}

	@Override
	public void saveNote(boolean finish, boolean scan) {

		// When validation fails, nothing is saved and the activity stays open.
		if (checkFields()) {
			mNote.setNoteType(Note.NoteType.TIME.toString());

			// Status 0 becomes 5 with mode 0; every other status is overwritten with 2 and uses
			// mode 1.
			if (mNote.getSynchStatus() == 0) {
				mNote.setSynchStatus(5);
				new CreateModifyNoteLocalCommand(mNote, 0).dispatchAction();

			} else {

				mNote.setSynchStatus(2);
				new CreateModifyNoteLocalCommand(mNote, 1).dispatchAction();

			}
			if (finish) {
				finish();
			}
		}
	}

	@Override
	public void saveVisible(boolean b) {

	}

	@Override
	public void setNote(Note parseDataCreateNote) {

	}

	// Fills in the elapsed hours since the timer started when no quantity is set yet
	private void setQuantity() {
		// Only an exact 0 quantity is replaced. now is in epoch seconds, so the start time is read
		// as seconds: a start 5400 s ago gives 5400 / 3600 = 1.5 hours.
		if (mNote.getQuantity() == 0.0f) {
			long now = Calendar.getInstance().getTimeInMillis() / 1000;
			long start = mNote.getStartTime();
			long duration = now - start;
			mNote.setQuantity(duration / 3600.0f);
			getContentResolver().notifyChange(DefaultContract.Note.CONTENT_URI, null);
		}

	}

	@Override
	public void showAttachment() {

	}

	/**
	 * Ok calls delete, which finishes the activity; Cancel only dismisses the dialog.
	 */
	private void showDelete() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete Timer");
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				delete();
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		builder.show();

	}

}
