package com.jalvatra.geoopmobee.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Both helpers replace whatever fragment is tagged "dialog". Only dialogs shown through these
 * methods carry that tag and get replaced.
 */
public class DialogUtils {

	// Destroy existing dialog (if there is one) and show new one in its place
	public static void destroyAndShow(FragmentManager fm, DialogFragment dlg) {
		FragmentTransaction ft = fm.beginTransaction();

		// Check for and remove existing dialog
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// show() adds the dialog to ft and commits it, so the removal and the new dialog take
		// effect together.
		dlg.show(ft, "dialog");
	}

	// Remove existing dialog (if there is one) and show new dialog in its place,
	// adding the transaction to the back stack so it can be reverted
	public static void hideAndShow(FragmentManager fm, DialogFragment dlg) {
		FragmentTransaction ft = fm.beginTransaction();

		// Check for and remove existing dialog
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		// Back then reverts the whole transaction: the new dialog goes away and the removed one
		// comes back.
		ft.addToBackStack(null);

		dlg.show(ft, "dialog");
	}
}
