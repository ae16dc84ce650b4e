/*
 * Defines the leave list screen: the presenter loads, refreshes and deletes leaves, and clear ends
 * its work, while the view shows the list, an empty state, progress and messages, and removes
 * deleted rows either all at once or except for given ids.
 */
package com.jalvatra.geoopmobee.unavailability.presenter;

import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;

import java.util.List;

public interface UnavailabilityContract {
    interface UnavailbilityPresenterContract {
        public void start();
        public void refreshList();
        public void deleteLeaves(List<Leave> leaves);
        public void clear();
    }
    interface UnavailbilityViewContract {
        public void initLeaveAdapter(List<Leave> leaveList);
        public void showMessage(String msg);
        public void progressBarShow(boolean show);
        public void emptyListShow(boolean show);
        public void onFinishRefresh();
        public void deleteFromUi();
        public void deleteFromUiExcept(List<String> ids);
    }
}
