/*
 * Contract for dialogs that report dismissal to a registered no-argument listener.
 */
package com.jalvatra.geoopmobee.notes;

public interface DismissableDialog {

    public interface OnDismissListener {
        void onDismiss();
    }

    void setOnDismissListener(OnDismissListener l);

}
