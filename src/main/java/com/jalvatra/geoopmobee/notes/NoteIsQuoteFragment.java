/*
 * Lets the user switch the host activity's note between quote and actual status with a radio
 * group. The radio buttons, the fragment's visibility and the action bar icon all reflect that
 * status. In onResume, and on each broadcast matching "/notes/.*", it re-reads the note from the
 * activity and redraws. The activity must implement INoteFragment, and the receiver is registered
 * in onResume and unregistered in onPause. A radio change writes the new status into the note and
 * marks it for sync only when the status actually changes.
 */
package com.jalvatra.geoopmobee.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopSession;

import roboguice.inject.InjectView;

public class NoteIsQuoteFragment extends RoboSherlockFragment implements RadioGroup.OnCheckedChangeListener {

	@InjectView(R.id.note_quote_type)
	private RadioGroup note_quote_type;
	
	@InjectView(R.id.type_quote)
	private RadioButton type_quote;
	
	@InjectView(R.id.type_actual)
	private RadioButton type_actual;

	/**
	 * Stays null until the note is first read from the activity; fillData and onCheckedChanged
	 * both skip their note work while it is null.
	 */
	private Note mNote;

	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Without this guard, a broadcast arriving while the fragment is detached would reach
			// getActivity() and getView() with no host.
			if(isAdded()){
				populateNoteAndFillData();
			}
		}
		
	};

	private void fillData() {
		if (mNote != null) {		
			LoggedUser user = GeoopSession.getInstance().getLoggedUser();
			Note.Status noteStatus = mNote.getStatusEnumerated();
			
			//Show only if quotes are enabled for this user; hide for non-quote notes that have a parent.
			if(!user.isHasQuoteEnabled() || (noteStatus == Note.Status.DEFAULT && mNote.getParentId() > 0)){
				getView().setVisibility(View.GONE);
			}else{
				getView().setVisibility(View.VISIBLE);
			}
			
			if(noteStatus == Note.Status.QUOTE){
				type_quote.setChecked(true);
			}else{
				type_actual.setChecked(true);
			}
			
			int icon_res;
			// The icon depends on two things: time notes get the time icon and every other type
			// gets the part icon, and any status other than DEFAULT switches to the quote variant.
			switch(mNote.getNoteTypeEnumerated()){
			case TIME:
				if(noteStatus == Note.Status.DEFAULT){
					icon_res = R.drawable.icon_time;
				}else{
					icon_res = R.drawable.icon_quote_time;
				}
				break;
			default:
				if(noteStatus == Note.Status.DEFAULT){
					icon_res = R.drawable.icon_part;
				}else{
					icon_res = R.drawable.icon_quote_part;
				}
				break;
			}
			
			getSherlockActivity().getSupportActionBar().setIcon(icon_res);
		}

	}

	private void populateNoteAndFillData() {
		// The cast fails with a ClassCastException if the hosting activity does not implement
		// INoteFragment.
		mNote = ((INoteFragment) getActivity()).getNote();
		fillData();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(mNote != null){
			// The comparison must run before setStatus overwrites the status, so that picking the
			// button that is already checked does not set sync status 1.
			if(mNote.getStatusEnumerated() != (checkedId == R.id.type_quote ? Note.Status.QUOTE : Note.Status.DEFAULT))
				mNote.setSynchStatus(1);
			if(checkedId == R.id.type_quote){
				mNote.setStatus(Note.Status.QUOTE.toString());
			}else{
				mNote.setStatus(Note.Status.DEFAULT.toString());
			}
		}
		
		// fillData calls setChecked, which would fire this listener again; detaching it first
		// stops that re-entry.
		note_quote_type.setOnCheckedChangeListener(null);
		fillData();
		note_quote_type.setOnCheckedChangeListener(this);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_isquote_fragment, container,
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
		populateNoteAndFillData();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		note_quote_type.setOnCheckedChangeListener(this);
	}

}
