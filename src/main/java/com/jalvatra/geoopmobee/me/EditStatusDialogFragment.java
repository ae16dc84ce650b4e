/*
 * Shows a dialog where the user picks a preset status or types one, and dispatches the text as a
 * status change when the positive button is pressed. The text is held in mCurrentStatus. It starts
 * from the "status" argument, is replaced by saved state when there is any, and is filled from the
 * signed-in user through a loader when it is still empty. Preset clicks write a string resource
 * into the edit field, and a text watcher copies each edit back into mCurrentStatus, which
 * setStatus and onSaveInstanceState then read.
 */
package com.jalvatra.geoopmobee.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.UserLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.service.Users.ChangeUserStatusCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import roboguice.inject.InjectView;

public class EditStatusDialogFragment extends RoboSherlockDialogFragment
		implements View.OnClickListener,LoaderManager.LoaderCallbacks<User> {

	/**
	 * Starts empty, so with no argument and no saved state the dialog falls back to loading the
	 * user's status.
	 */
	private String mCurrentStatus = "";

	@InjectView(R.id.status_home)
	private View statusHome;

	@InjectView(R.id.status_sick)
	private View statusSick;

	@InjectView(R.id.status_holiday)
	private View statusHoliday;

	@InjectView(R.id.status_eating)
	private View statusEating;

	@InjectView(R.id.status_driving)
	private View statusDriving;

	@InjectView(R.id.status_work)
	private View statusWork;

	@InjectView(R.id.edit_status)
	private EditText status;

	private void prepareView(View view) {
		// Looks each view up in the inflated dialog layout, so the fields refer to the views this
		// dialog actually shows.
		status = (EditText) view.findViewById(R.id.edit_status);

		statusWork = view.findViewById(R.id.status_work);
		statusDriving = view.findViewById(R.id.status_driving);
		statusEating = view.findViewById(R.id.status_eating);
		statusHome = view.findViewById(R.id.status_home);
		statusHoliday = view.findViewById(R.id.status_holiday);
		statusSick = view.findViewById(R.id.status_sick);

		// Pre-fills the field only with a non-empty status, and does so before the watcher is
		// attached.
		if (!TextUtils.isEmpty(mCurrentStatus)) {
			status.setText(mCurrentStatus);
		}

		status.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps mCurrentStatus in step with the field, including text set by preset clicks
				// and by the loader.
				mCurrentStatus = s.toString();
			}
		});

		// All six preset views share onClick, which tells them apart by their tag.
		statusHome.setOnClickListener(this);
		statusWork.setOnClickListener(this);
		statusDriving.setOnClickListener(this);
		statusEating.setOnClickListener(this);
		statusSick.setOnClickListener(this);
		statusHoliday.setOnClickListener(this);
	}

	public static EditStatusDialogFragment newInstance(String currentStatus) {
		Bundle b = new Bundle();
		// Read back under the same "status" key in onCreate and onCreateDialog.
		b.putString("status", currentStatus);
		EditStatusDialogFragment d = new EditStatusDialogFragment();
		d.setArguments(b);
		return d;
	}

	private void setStatus() {
		// Sends whatever text is current, an empty one included, and then closes the dialog.
		ChangeUserStatusCommandAction action = new ChangeUserStatusCommandAction(
				mCurrentStatus);
		action.dispatchAction();
		dismiss();
	}

	/**
	 * Indexed by each preset view's tag: index 0 gives work, 3 gives home and 5 gives sick.
	 */
	private final int[] statusResources = new int[] { R.string.me_status_work,
			R.string.me_status_drive, R.string.me_status_eating,
			R.string.me_status_home, R.string.me_status_holiday,
			R.string.me_status_sick };

	@Override
	public void onClick(View v) {
		try {
			// The tag is read as a decimal index, so tag "2" picks me_status_eating. A missing or
			// non-numeric tag, or one outside 0 to 5, throws and is logged without changing the
			// text.
			int position = Integer.valueOf(String.valueOf(v.getTag()));
			int statusResID = statusResources[position];
			status.setText(statusResID);
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			mCurrentStatus = b.getString("status");
		}
		// Saved state is read after the argument, so a recreated dialog keeps the text the user
		// had typed rather than the starting value.
		if (savedInstanceState != null) {
			mCurrentStatus = savedInstanceState.getString("status");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();

		if (b != null) {
			mCurrentStatus = b.getString("status");
		}
		if (savedInstanceState != null) {
			mCurrentStatus = savedInstanceState.getString("status");
		}

		// The user is loaded only when neither the argument nor saved state supplied a status.
		if (TextUtils.isEmpty(mCurrentStatus)) {
			getLoaderManager().initLoader(691503649, null, this);
		}
		View view = View.inflate(getActivity(), R.layout.edit_status_dialog_fragment, null);

		prepareView(view);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.set_status_title)
				.setIcon(R.drawable.ic_action_user_status_dark)
				.setView(view)
				.setPositiveButton(R.string.set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								setStatus();
							}
						}).create();
	}

	@Override
	public Loader<User> onCreateLoader(int id, Bundle args) {
		// Loads the user whose id the session holds.
		long userId = GeoopSession.getUserId();
		return new UserLoader(getActivity(), userId);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key as the argument, so both creation methods read it back the
		// same way.
		savedInstanceState.putString("status", mCurrentStatus);
	}

	@Override
	public void onLoadFinished(Loader<User> loader, User data) {
		if (data != null) {
			String s = data.getStatus();
			// A loaded status fills the field only while nothing has been given or typed, so a
			// late load never overwrites the user's input.
			if (!TextUtils.isEmpty(s) && TextUtils.isEmpty(mCurrentStatus)) {
				mCurrentStatus = s;
				status.setText(mCurrentStatus);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<User> loader) {
	}
}
