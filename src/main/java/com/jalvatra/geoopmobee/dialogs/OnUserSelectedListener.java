package com.jalvatra.geoopmobee.dialogs;

import com.jalvatra.geoopmobee.api.v2.models.User;

/**
 * Receives the selected User.
 */
public interface OnUserSelectedListener {
    /**
     * Called with the user that was chosen.
     */
    void onUserSelected(final User user);
}
