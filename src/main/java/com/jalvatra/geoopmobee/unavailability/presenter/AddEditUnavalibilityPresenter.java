/*
 * Loads leave categories and staff for the add or edit leave screen, then saves a leave through
 * the repository. start fires both loads at once and fills the view only after both have returned,
 * using two flags. saveLeave reads the leave from the view and sends an add or an edit request
 * depending on the view's mode. Every subscription goes into one CompositeDisposable, which clear
 * disposes, so clear belongs at the end of the view's life.
 */
package com.jalvatra.geoopmobee.unavailability.presenter;

import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo.UnavailabilityRepoContract;
import com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo.UnavailabilityRepoImp;
import com.jalvatra.geoopmobee.unavailability.model.pojo.EditResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestAdd;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestEdit;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class AddEditUnavalibilityPresenter implements AddEditUnavailibilityContract.AddEditUnavailibilityPresenterContract {
    private UnavailabilityRepoContract repo;
    private List<LeaveCategory> categoryList;
    private List<User> staffList;
    /**
     * Each flag is set by its own load once its list is stored; the other load checks it to know
     * whether it finished second.
     */
    private boolean flagFirstThreadFinished = false;
    private boolean flagSecondThreadFinished = false;
    private AddEditUnavailibilityContract.AddEditUnavailibilityViewContract view;
    private CompositeDisposable mCompositeDisposable;
    public AddEditUnavalibilityPresenter(AddEditUnavailibilityContract.AddEditUnavailibilityViewContract view) {
        this.view = view;
        this.repo = new UnavailabilityRepoImp();
        this.mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void start() {
        view.showHideEveryThing(false);
        view.progressBarShow(true);
        // The flag is set after the check, so the load that returns first only stores its list and
        // the one that returns second renders; for example, if staff arrives first its check
        // fails, and the later category callback then sees flagSecondThreadFinished true.
        mCompositeDisposable.add(repo.getLeaveCategory().subscribe(leaveCategories -> {
            categoryList = leaveCategories;
            if(flagSecondThreadFinished)
                afterGettingDataSpinners();
            flagFirstThreadFinished = true;
        }, e-> {
            view.showMessage("Something went wrong");
            view.progressBarShow(false);
        }));

        mCompositeDisposable.add(repo.getStaff().subscribe(leaveCategories -> {
            staffList = leaveCategories;
            if(flagFirstThreadFinished)
                afterGettingDataSpinners();
            flagSecondThreadFinished = true;
        }, e-> {
            view.showMessage("Something went wrong");
            view.progressBarShow(false);
        }));
    }

    /**
     * Runs once both lists are stored: the spinners get their adapters before setDataOfLeave so
     * that its selection lookups find items, and in add mode default start and end times are shown
     * instead.
     */
    private void afterGettingDataSpinners() {
        view.showAll(categoryList, staffList);
        if(!view.getIsAdd())
            view.setDataOfLeave();
        else
            view.setDateToday();
        view.progressBarShow(false);
        view.showHideEveryThing(true);
    }

    @Override
    public void saveLeave() {
        Leave leave = view.getLeave();
        // A null leave means the view rejected the input and has already shown a message, so
        // nothing is sent and the progress bar is not shown.
        if(leave == null){
            return;
        }
        view.progressBarShow(true);
        if (view.getIsAdd()) {
            LeaveRequestAdd request = new LeaveRequestAdd(
                    null, null, "addleave", leave.getStaff_id(), leave.getLeave_category_id(), leave.getStartDate(), leave.getEndAt(), leave.getDescription()
            );
            buildbackendRequestAdd(request);
        }
        else {
            // The edit request carries the leave's id and no staff id, while the add request
            // carries staff_id and no id.
            LeaveRequestEdit request = new LeaveRequestEdit(
                    leave.getId(), null, null, "editleave",  leave.getLeave_category_id(), leave.getStartDate(), leave.getEndAt(), leave.getDescription()
            );
            buildbackendRequestEdit(request);
        }
    }

    private void buildRequestForAdd(LeaveRequestAdd leave) {
    }

    private void buildRequestForEdit() {
    }

    private void buildbackendRequestAdd(LeaveRequestAdd leave) {
        // On success the response message is handed to the view as the new leave's id; a response
        // with success false is handled the same way as an error.
        mCompositeDisposable.add(repo.addLeave(leave).subscribe( resonse -> {
            if(resonse.success) {
                view.addFinished(resonse.message);
            }else{
                view.showMessage("Something went wrong");
                view.progressBarShow(false);
            }
        }, e -> {
            view.showMessage("Something went wrong");
            view.progressBarShow(false);
        }));
    }

    private void buildbackendRequestEdit(LeaveRequestEdit leave) {
        mCompositeDisposable.add(repo.editLeave(leave).subscribe( (EditResonse resonse) -> {
            if(resonse.success) {
                view.editFinish();
            }else{
                view.showMessage("Something went wrong");
                view.progressBarShow(false);
            }
        }, e -> {
            view.showMessage("Something went wrong");
            view.progressBarShow(false);
        }));
    }

    @Override
    public void clear() {
        mCompositeDisposable.dispose();
    }
}
