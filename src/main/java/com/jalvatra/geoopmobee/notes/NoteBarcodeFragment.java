/*
 * Shows the host note's barcode and hides its container when there is none. It refreshes on resume
 * and on each /notes/.* broadcast while resumed; the host activity is taken as INoteFragment in
 * onAttach.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;

import roboguice.inject.InjectView;

public class NoteBarcodeFragment extends RoboSherlockFragment {

	@InjectView(R.id.barcode_container)
	private LinearLayout barcodeContainer;

	@InjectView(R.id.barcode_text)
	private TextView barcode_text;

	private INoteFragment mParent;

	private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			fillData();

		};
	};

	private void fillData() {
		// A null parent, note or barcode, or an empty barcode, all hide the container, so this can
		// run before any note is set; only a non-empty barcode is shown.
		if (mParent == null || mParent.getNote() == null
				|| mParent.getNote().getBarcode() == null
				|| mParent.getNote().getBarcode().isEmpty()) {
			barcodeContainer.setVisibility(View.GONE);
		} else {
			barcodeContainer.setVisibility(View.VISIBLE);
			barcode_text.setText(mParent.getNote().getBarcode());
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// INoteFragment.
		mParent = (INoteFragment) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_barcode, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with unregister in onPause.
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
		fillData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
