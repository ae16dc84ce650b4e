/*
 * Shows the host note's description and edits it through a non-cancelable TextEntryDialog. It
 * keeps no copy of the note: every read and write goes through mParent.getNote(), so it always
 * works on the host's current note.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;

import roboguice.inject.InjectView;

public class NoteDescriptionFragment extends RoboSherlockFragment implements
		ITextEntryDialog, View.OnClickListener {

	private INoteFragment mParent;

	@InjectView(value = R.id.description)
	private TextView description;
	/**
	 * This receiver only repaints, since fillData reads the note through mParent each time.
	 */
	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			fillData();
		};
	};

	private void fillData() {

		if (mParent != null && mParent.getNote() != null) {
			description.setText(mParent.getNote().getDescription());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A TextEntryDialog already present under the tag "dialog" is re-wired to this instance,
		// so its result still reaches onPositiveClick after the fragment is recreated.
		Fragment frag = getFragmentManager().findFragmentByTag("dialog");
		if (frag != null && frag instanceof TextEntryDialog) {
			((TextEntryDialog) frag).setOnDismissListener(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParent = (INoteFragment) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.description:
				if (mParent != null && mParent.getNote() != null) {
					TextEntryDialog frag = TextEntryDialog.newInstance(
							R.string.note_enter_description,
							new int[] { R.id.edit_text },
							new String[] { mParent.getNote().getDescription() },
							R.layout.edit_text_entry_form, v.getId());
					frag.setOnDismissListener(this);
					// Because the dialog cannot be cancelled, it closes only through its buttons.
					frag.setCancelable(false);
					DialogUtils.hideAndShow(getFragmentManager(), frag);
				}
				break;

			default:
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_description_fragment, container,
				false);
	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onPositiveClick(View v, int id) {
		if (mParent != null && mParent.getNote() != null) {
			// The sync status is set to 1 for any confirmed dialog, before its id is checked.
			mParent.getNote().setSynchStatus(1);
			switch (id) {
				case R.id.description:
					TextView t = (TextView) v.findViewById(R.id.edit_text);
					mParent.getNote().setDescription(t.getText().toString());
					fillData();
					break;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
		fillData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		description.setOnClickListener(this);
	}

}
