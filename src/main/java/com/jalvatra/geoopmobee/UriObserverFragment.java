package com.jalvatra.geoopmobee;

import android.content.Context;
import android.content.Intent;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

/**
 * A fragment that follows the data under getDataPath(): while it is resumed, every change
 * broadcast for a matching URI calls onDataChanged, which by default fills the views again.
 */
public abstract class UriObserverFragment extends RoboSherlockFragment {

	private final GeoopBroadcastReceiver dataReceiver = new GeoopBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onDataChanged();
		}
	};

	/** A regular expression on the URI path of the data this fragment shows. */
	public abstract String getDataPath();

	public void fillData() {
	}

	public void onDataChanged() {
		fillData();
	}

	@Override
	public void onResume() {
		super.onResume();
		GeoopBroadcastReceiver.register(getActivity(), getDataPath(), dataReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		dataReceiver.unregister(getActivity());
	}
}
