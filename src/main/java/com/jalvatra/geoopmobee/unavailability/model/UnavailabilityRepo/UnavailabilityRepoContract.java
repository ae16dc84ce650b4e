/*
 * Declares the leave operations as RxJava Observables: add, edit and delete requests answered by
 * success and message results, and reads of leave categories, staff users and the leave list.
 */
package com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo;

import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.unavailability.model.pojo.DeleteResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.EditResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestAdd;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestEdit;

import io.reactivex.Observable;

import java.util.List;

public interface UnavailabilityRepoContract {

    Observable<EditResonse> addLeave(final LeaveRequestAdd leaveRequestAdd);
    /**
     * Takes leave ids as separate strings; the implementation joins them with commas into a single
     * delete request.
     */
    Observable<DeleteResonse> deleteLeaves(final List<String> leaveIdList);
    Observable<EditResonse> editLeave(final LeaveRequestEdit unavailibility);
    Observable<List<LeaveCategory>> getLeaveCategory();
    Observable<List<User>> getStaff();
    Observable<List<Leave>> getUnavailibilitList();
}
