/*
 * Shows an invoice checkbox for part, time and timer notes and hides the whole fragment view for
 * other note types. The check state is read from and written to the host's note, which is fetched
 * in onResume. Each "/notes/.*" broadcast received while resumed repaints that same note object.
 */
package com.jalvatra.geoopmobee.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;

import roboguice.inject.InjectView;

public class NoteInvoiceableFragment extends RoboSherlockFragment implements
		CompoundButton.OnCheckedChangeListener {

	@InjectView(value = R.id.invoice_enabled)
	private CheckBox invoiceEnabled;
	private Note mNote;
	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			if (isAdded()) {
				fillData();
			}
		};
	};

	private void fillData() {
		if (mNote != null) {
			Note.NoteType nt = mNote.getNoteTypeEnumerated();
			if (nt == Note.NoteType.PART || nt == Note.NoteType.TIME || nt == Note.NoteType.TIMER) {
				getView().setVisibility(View.VISIBLE);
				// The listener is detached around setChecked so that a programmatic change does
				// not call onCheckedChanged, which would call fillData again.
				invoiceEnabled.setOnCheckedChangeListener(null);
				invoiceEnabled.setChecked(mNote.isInvoice());
				invoiceEnabled.setOnCheckedChangeListener(this);
			} else
				getView().setVisibility(View.GONE);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(mNote != null) {
			// Only a real change sets the sync status to 1 and updates the flag. Repeated or
			// echoed events change nothing.
			if(mNote.isInvoice() != isChecked){
				mNote.setSynchStatus(1);
				mNote.setInvoice(isChecked);
			}
		}
		fillData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_invoiceable_fragment, container,
				false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The note is fetched once per resume. Broadcasts repaint it but do not fetch it again.
		mNote = ((INoteFragment) getActivity()).getNote();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*",
				mReceiver);
		fillData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		invoiceEnabled.setOnCheckedChangeListener(this);
	}
}
