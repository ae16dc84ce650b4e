package com.jalvatra.geoopmobee.jobs.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

/**
 * Invites the user to try the new app. "Try it now" and the "do not show again" box are handed to
 * the listener, which keeps the invitation from coming back.
 */
public class InviteUsersDialogFragment extends DialogFragment {

	private InviteUsersDialogInterface mListener;

	private CheckBox mDoNotShowAgain;

	public static InviteUsersDialogFragment newInstance() {
		return new InviteUsersDialogFragment();
	}

	public void setInviteUserDialogListener(InviteUsersDialogInterface listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CheckBox doNotShowAgain = new CheckBox(getActivity());
		doNotShowAgain.setText("Do not show again");
		mDoNotShowAgain = doNotShowAgain;
		return new AlertDialog.Builder(getActivity())
				.setTitle("Try the new app")
				.setMessage("A new version of the app is ready for your team. Try it now?")
				.setView(doNotShowAgain)
				.setPositiveButton("Try it now", (dialog, which) -> {
					if (mListener != null) {
						mListener.onTryItNowClicked();
					}
				})
				.setNegativeButton("Later", null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mDoNotShowAgain != null && mDoNotShowAgain.isChecked() && mListener != null) {
			mListener.onDoNotShowAgainChecked();
		}
	}
}
