package com.jalvatra.geoopmobee;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

/**
 * Base of the screens MainActivity opens from a content URI. The opening intent is kept in the
 * arguments, so it survives the fragment being recreated. getType tells MainActivity where the
 * screen goes: 0 the list frame, 1 the item frame (on the back stack), 2 the whole content frame.
 */
public abstract class GpFragment extends RoboSherlockFragment {

	private static final String ARG_INTENT = "gp_fragment_intent";

	private Intent intent;

	public int getType() {
		return 0;
	}

	/** Starts the screen's loaders; called once the activity is created. */
	public void initLoaders() {
	}

	/** Shows the loaded data in the views. */
	public void fillData() {
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
		if (!isStateSaved()) {
			Bundle args = getArguments() != null ? getArguments() : new Bundle();
			args.putParcelable(ARG_INTENT, intent);
			setArguments(args);
		}
	}

	public Intent getIntent() {
		if (intent == null && getArguments() != null) {
			intent = getArguments().getParcelable(ARG_INTENT);
		}
		return intent;
	}

	/** The data URI of the opening intent, or null. */
	public Uri getUri() {
		Intent i = getIntent();
		return i != null ? i.getData() : null;
	}

	public ContentResolver getContentResolver() {
		return getActivity().getContentResolver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLoaders();
	}
}
