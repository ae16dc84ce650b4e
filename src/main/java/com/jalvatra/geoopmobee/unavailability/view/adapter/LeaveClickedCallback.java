/*
 * Tells the listener which leave the user tapped and its adapter position.
 */
package com.jalvatra.geoopmobee.unavailability.view.adapter;

import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;

public interface LeaveClickedCallback {
    void onLeaveClicked(Leave entry, int position);
}
