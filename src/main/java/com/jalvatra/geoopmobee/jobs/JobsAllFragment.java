/*
 * Inflates the jobs_all_fragment layout without attaching it to the container, and holds no state
 * or logic of its own.
 */
package com.jalvatra.geoopmobee.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;

public class JobsAllFragment extends RoboSherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jobs_all_fragment, container,
				false);
	}

}
