/*
 * Defines the two sides of the add or edit leave screen: the presenter is started to load its
 * lists, asked to save, and cleared when done, while the view shows those lists, hands over the
 * edited Leave through getLeave, and reports the add or edit result.
 */
package com.jalvatra.geoopmobee.unavailability.presenter;

import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;

import java.util.List;

public interface AddEditUnavailibilityContract {
    interface AddEditUnavailibilityPresenterContract {
        public void start();
        public void saveLeave();
        public void clear();
    }

    interface AddEditUnavailibilityViewContract {
        public void progressBarShow(boolean show);
        public void setDataOfLeave();
        public void setDateToday();
        public void showAll(List<LeaveCategory> leaveCategories, List<User> staff);
        public boolean getIsAdd();
        public void showMessage(String message);
        public void addFinished(String id);
        public void editFinish();
        public Leave getLeave();
        public void showHideEveryThing(boolean b);
    }
}
