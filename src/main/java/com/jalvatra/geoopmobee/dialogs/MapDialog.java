/*
 * Shows a small dialog of actions for a map point: open a job's details, get directions to a
 * coordinate, or call a phone number. newInstance packs the job (as a serialized string), title,
 * phone and coordinates into the arguments, onCreate unpacks them, and onViewCreated hides each
 * button whose data is missing. Double.MAX_VALUE marks an unset coordinate throughout, so it is
 * never stored in the arguments and is the default when reading them back. Each button click
 * dismisses the dialog before running its action.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.geoopmobee.GpDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;

import roboguice.inject.InjectView;

public class MapDialog extends GpDialogFragment implements View.OnClickListener {

	private static final String EXTRA_JOB = "job";
	private static final String EXTRA_KEY_TITLE = "title";
	private static final String EXTRA_KEY_PHONE = "phone";
	private static final String EXTRA_KEY_LATITUDE = "latitude";
	private static final String EXTRA_KEY_LONGITUDE = "longitude";

	/**
	 * These views are filled by RoboGuice view injection and are used in onViewCreated after the
	 * super call.
	 */
	@InjectView(R.id.view_details)
	private View viewDetails;

	@InjectView(R.id.get_directions)
	private View getDirections;

	@InjectView(R.id.call_phone)
	private TextView callPhone;

	private Job mJob;
	private String title;
	private String phone;
	private double latitude;
	private double longitude;

	public MapDialog() {
		super();
		// Both coordinates start at the unset marker until onCreate reads the arguments.
		latitude = Double.MAX_VALUE;
		longitude = Double.MAX_VALUE;
	}

	private void getDirections() {
		// Runs only when both coordinates are set. This matches the button, which is hidden when
		// either is unset.
		if (latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {			
			Utils.navigateTo(getActivity(), longitude, latitude);
		}
	}

	public static MapDialog newInstance(String job,String title,String phone, double latitude, double longitude) {
		
		Bundle args = new Bundle();
		// Null strings and unset coordinates are left out of the bundle, so onCreate reads them
		// back as null or as the MAX_VALUE default.
		if(job != null) args.putString(EXTRA_JOB, job);
		if(title != null) args.putString(EXTRA_KEY_TITLE, title);
		if(phone != null) args.putString(EXTRA_KEY_PHONE, phone);
		if(latitude != Double.MAX_VALUE)args.putDouble(EXTRA_KEY_LATITUDE, latitude);
		if(longitude != Double.MAX_VALUE)args.putDouble(EXTRA_KEY_LONGITUDE, longitude);

		MapDialog md = new MapDialog();
		md.setArguments(args);
		
		return md;
	}

	private void viewDetails() {
		if(mJob != null) {
			Intent details = new Intent(Intent.ACTION_VIEW);
			// The intent points at the job's content URI, with a category chosen by UIUtil for the
			// current activity.
			details.setData(DefaultContract.Job.buildUriForId(mJob.getId()));
			details.addCategory(UIUtil.getIntentCategory(getActivity()));
			startActivity(details);			
		}
	}

	@Override
	public void onClick(View v) {
		// Dismisses first, so the dialog closes whichever action runs, or if the id matches none.
		getDialog().dismiss();
	
		switch (v.getId()) {
		case R.id.get_directions:
			getDirections();
			break;
		case R.id.view_details:
			viewDetails();
			break;
		case R.id.call_phone:
			Utils.callPhone(phone, getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The job is deserialized only when a non-empty string was passed; otherwise mJob stays
		// null and the details button is hidden.
		if(!TextUtils.isEmpty(getArguments().getString(EXTRA_JOB)))mJob = DefaultFactory.deserialize(getArguments().getString(EXTRA_JOB), Job.class);
		title = getArguments().getString(EXTRA_KEY_TITLE);
		phone = getArguments().getString(EXTRA_KEY_PHONE);
		latitude = getArguments().getDouble(EXTRA_KEY_LATITUDE,Double.MAX_VALUE);
		longitude = getArguments().getDouble(EXTRA_KEY_LONGITUDE,Double.MAX_VALUE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_dialog, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		// The title falls back from the passed title to the job's title to an empty string; with
		// no title and no job it is "".
		dialog.setTitle(title == null ? (mJob != null ? mJob.getTitle():"") : title);
		viewDetails.setOnClickListener(this);
		getDirections.setOnClickListener(this);
		callPhone.setOnClickListener(this);
		// Each button is hidden when its action has nothing to act on; a null or empty phone hides
		// the call button.
		if(mJob == null){
			viewDetails.setVisibility(View.GONE);
		}
		if(latitude == Double.MAX_VALUE || longitude == Double.MAX_VALUE){
			getDirections.setVisibility(View.GONE);
		}
		if(TextUtils.isEmpty(phone)){
			callPhone.setVisibility(View.GONE);
		}
	}
}
