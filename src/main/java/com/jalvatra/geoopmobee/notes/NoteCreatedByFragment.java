/*
 * Shows the person linked to the note from the host INoteFragment, with their photo and short
 * display name. Tapping the container opens that user's details dialog. The note is taken on
 * attach and again on each "/notes/.*" broadcast received between onResume and onPause.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.users.UserDetailsDialogFragment;
import com.jalvatra.geoopmobee.utils.UILUtils;

import roboguice.inject.InjectView;

public class NoteCreatedByFragment extends RoboSherlockFragment implements
		View.OnClickListener {
	@InjectView(value = R.id.staff_content)
	private TextView staff;

	@InjectView(value = R.id.staff_image)
	private ImageView staffImage;

	@InjectView(value = R.id.assigned_container)
	private View assignedContainer;

	private INoteFragment mParent;

	private Note mNote;

	/**
	 * Unlike its sibling fragments, this receiver does not check isAdded. It relies on mParent,
	 * which is kept from onAttach.
	 */
	private GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mNote = mParent.getNote();
			fillData();
		};
	};

	private void fillData() {
		if (mNote != null) {
			String photo = mNote.getUserImage();
			// An empty photo clears the image, so a previous person's picture does not remain.
			if (!TextUtils.isEmpty(photo)) {
				UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), photo, staffImage);
			} else {
				staffImage.setImageBitmap(null);
			}
			staff.setText(ModelUtils.getUserShortDisplayNameForNote(mNote));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParent = (INoteFragment) activity;
		mNote = mParent.getNote();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.assigned_container:
				// A user id of 0 or less opens no dialog.
				if (mNote != null && mNote.getUser() > 0) {
					UserDetailsDialogFragment frag = UserDetailsDialogFragment
							.newInstance(mNote.getUser());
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
		return inflater.inflate(R.layout.note_createdby_fragment, container,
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
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*",
				mReceiver);
		fillData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		assignedContainer.setOnClickListener(this);
	}
}
