/*
 * Button callbacks: positive receives the content view and id, negative just the id.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.view.View;

public interface ITextEntryDialog {
    void onPositiveClick(View content, int id);

    void onNegativeClick(int id);

}
