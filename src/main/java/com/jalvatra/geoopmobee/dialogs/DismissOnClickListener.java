/*
 * Shared, stateless click handler that dismisses the dialog it is attached to, whichever button
 * index was pressed.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {

    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
	dialogInterface.dismiss();
    }
}
