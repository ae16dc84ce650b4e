/*
 * Shows approve and delete controls for an invoice note that is not yet invoiced, and runs the
 * chosen action as a document command. The note comes from the host through INoteFragment and is
 * re-read on resume and on each /notes/.* broadcast. A click records the action, asks for
 * confirmation, disables the controls and dispatches CreateDocumentCommand. The completion
 * callback reloads the note by id, hands it to the host, re-enables the controls and closes the
 * activity after a successful delete.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Documents.CreateDocumentCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import roboguice.inject.InjectView;

public class NoteActionFragment extends RoboSherlockFragment implements
		BaseAction.IBaseActionCompleted, View.OnClickListener {

	@InjectView(R.id.delete)
	private TextView delete;

	@InjectView(R.id.approve)
	private TextView approve;

	private INoteFragment mParent;
	private CreateDocumentCommand mCreateDocumentCommand;
	/**
	 * Set in onClick and read again in onBaseActionCompleted to decide whether to finish.
	 */
	private int mAction;
	private Note mNote;
	private static final int ACTION_APPROVE = 0;
	private static final int ACTION_DELETE = 1;

	private static final String APPROVE = "approve";
	private static final String DELETE = "delete";
	private static final String INVOICE = "invoice";

	private final GeoopBroadcastReceiver receiver = new GeoopBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while the fragment is not added, since fillData needs its
			// view.
			if (NoteActionFragment.this.isAdded()) {
				mNote = mParent.getNote();
				fillData();
			}
		}
	};

	/**
	 * Toggles the indeterminate progress indicator through both the support and the framework
	 * calls, and blocks repeat clicks while a command runs.
	 */
	private void disableButtons(boolean disabled) {

		RoboSherlockFragmentActivity context = (RoboSherlockFragmentActivity) getActivity();
		context.setSupportProgressBarIndeterminateVisibility(disabled);
		context.setSupportProgressBarIndeterminate(disabled);
		context.setProgressBarIndeterminateVisibility(disabled);
		context.setProgressBarIndeterminate(disabled);
		approve.setEnabled(!disabled);
		delete.setEnabled(!disabled);
	}

	private void fillData() {
		mNote = mParent.getNote();
		Note.NoteType type = mNote.getNoteTypeEnumerated();
		boolean isInvoiced = mNote.isInvoice();
		// Click listeners are attached only when the controls are shown.
		if (type == Note.NoteType.NOTE_INVOICE && !isInvoiced) {
			getView().setVisibility(View.VISIBLE);
			approve.setOnClickListener(this);
			delete.setOnClickListener(this);
		} else {
			getView().setVisibility(View.GONE);

		}
	}

	private void invoiceAction(final int action) {
		int warningMessage = action == ACTION_APPROVE ? R.string.invoice_approve_warning
				: R.string.invoice_delete_warning;

		// The command is built only for the positive button; any other choice sends nothing and
		// leaves the buttons enabled.
		Utils.alertYesNo(getActivity(), android.R.drawable.ic_dialog_info,
				R.string.invoice, warningMessage, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							disableButtons(true);
							String action_name = action == ACTION_APPROVE ? APPROVE
									: DELETE;
							CreateDocumentInstructions createDocumentInstructions = new CreateDocumentInstructions(
									mNote.getJob(), mNote.getId(), INVOICE,
									action_name);
							mCreateDocumentCommand = new CreateDocumentCommand(
									createDocumentInstructions);
							mCreateDocumentCommand
									.setBaseActionCompletedListener(NoteActionFragment.this);
							mCreateDocumentCommand.dispatchAction();

						}
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParent = (INoteFragment) activity;
		mNote = mParent.getNote();
	}

	@Override
	public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {

		// The result is cast up front, and its success flag drives both the reload and the final
		// finish check.
		PagedActionResult result2 = (PagedActionResult) result;
		if (action instanceof CreateDocumentCommand) {
			CreateDocumentCommand command = (CreateDocumentCommand) action;
			if (((PagedActionResult) result).isAllSuccessful()) {

				try {
					CreateDocumentInstructions instructions = command
							.getCreateDocumentInstructions();
					long id = instructions.getNoteId();
					// Reloads by the note id sent in the instructions. A missing row keeps the
					// current note, and any exception is logged and reported rather than thrown.
					Note item = (Note) GeoopApplication.dbFactory
							.getNotesRepository().queryForId(id);
					if (item != null) {
						mParent.setNote(item);
						fillData();
					}

				} catch (Exception e) {
					GeoopApplication.getBugTraker().logAndSendError(e);
				}

			}

		}
		// Runs whatever the outcome, so a failed command re-enables the buttons; only a fully
		// successful delete closes the activity.
		disableButtons(false);
		if (result2.isAllSuccessful() && mAction == ACTION_DELETE) {
			getActivity().finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Any other view id leaves mAction unchanged, initially ACTION_APPROVE.
		switch (v.getId()) {
		case R.id.approve:
			mAction = ACTION_APPROVE;
			break;
		case R.id.delete:
			mAction = ACTION_DELETE;
			break;
		}
		invoiceAction(mAction);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_action_fragment, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches this fragment from a command still in flight, paired with unregistering the
		// receiver.
		if (mCreateDocumentCommand != null) {
			mCreateDocumentCommand.clearListeners();
		}
		receiver.unregister(getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens for note broadcasts only while resumed, then refreshes at once in case the note
		// changed while paused.
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", receiver);
		fillData();
	}

}
