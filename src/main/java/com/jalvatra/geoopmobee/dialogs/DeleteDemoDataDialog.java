/*
 * Confirmation dialog for deleting the demo data created with an account: choosing Continue
 * dispatches a RemoveDemoDataFromAccountCommandAction, while Cancel only closes the dialog.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.jalvatra.geoopmobee.GpDialogFragment;
import com.jalvatra.geoopmobee.api.v2.service.authentication.RemoveDemoDataFromAccountCommandAction;

public class DeleteDemoDataDialog extends GpDialogFragment implements
		DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the positive button acts; the negative button's which value matches no case and
		// does nothing.
		case AlertDialog.BUTTON_POSITIVE:
			RemoveDemoDataFromAccountCommandAction dispatcher = new RemoveDemoDataFromAccountCommandAction();
			dispatcher.dispatchAction();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(
				"Delete Demo Data").setMessage(
				"You are about to delete demo data added during account creation.")
				.setPositiveButton("Continue", this)
				.setNegativeButton("Cancel", this).create();

	}

}
