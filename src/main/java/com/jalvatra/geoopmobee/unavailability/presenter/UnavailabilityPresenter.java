/*
 * Fetches the leave list from the repository, pushes it to the view, and deletes the selected
 * leaves. The fetched list is kept in leaveList, which lets start skip loading once a list has
 * arrived, while refreshList always fetches again. All subscriptions share one CompositeDisposable
 * that clear disposes.
 */
package com.jalvatra.geoopmobee.unavailability.presenter;

import com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo.UnavailabilityRepoContract;
import com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo.UnavailabilityRepoImp;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnavailabilityPresenter implements UnavailabilityContract.UnavailbilityPresenterContract {
    private UnavailabilityRepoContract repo;
    private UnavailabilityContract.UnavailbilityViewContract view;
    private List<Leave> leaveList;
    private CompositeDisposable mCompositeDisposable;

    public UnavailabilityPresenter(UnavailabilityContract.UnavailbilityViewContract unavailbilityView) {
        this.repo = new UnavailabilityRepoImp();
        this.view = unavailbilityView;
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void start() {
        // Loads only when no list has arrived yet, so calling start again after a successful load
        // does nothing; after an error leaveList stays null and the next start tries again.
        if(leaveList == null) {
            view.progressBarShow(true);
            view.emptyListShow(false);
            mCompositeDisposable.add(repo.getUnavailibilitList().subscribe(leaves -> {
                leaveList = leaves;
                // An empty result shows the empty state instead of building an adapter.
                if(leaves.size() == 0){
                    view.emptyListShow(true);
                    view.progressBarShow(false);
                }else{
                    view.initLeaveAdapter(leaveList);
                    view.progressBarShow(false);
                    view.emptyListShow(false);
                }
            }, e-> {
                view.showMessage("Something went wrong");
                view.progressBarShow(false);
                view.emptyListShow(true);
            }));
        }
    }

    @Override
    public void refreshList() {
        mCompositeDisposable.add(repo.getUnavailibilitList().subscribe(leaves -> {
            leaveList = leaves;
            if(leaves.size() == 0){
                view.emptyListShow(true);
                view.progressBarShow(false);
            }else{
                view.initLeaveAdapter(leaveList);
                view.progressBarShow(false);
                view.emptyListShow(false);
            }
            // onFinishRefresh is called on both the success and the error path, so the view is
            // told the refresh ended either way.
            view.onFinishRefresh();
        }, e-> {
            view.showMessage("Something went wrong");
            view.progressBarShow(false);
            view.emptyListShow(true);
            view.onFinishRefresh();
        }));
    }

    @Override
    public void deleteLeaves(List<Leave> leaves) {
        List<String> idList = new ArrayList<>();
       // Only leaves marked selected contribute ids; with none selected the user is told and no
       // request is sent.
       for(Leave leave : leaves){
           if(leave.isSlected()){
               idList.add(leave.getId());
           }
       }

       if(idList.size() == 0){
           view.showMessage("Please select leaves to be deleted");
           return;
       }

       mCompositeDisposable.add(repo.deleteLeaves(idList).subscribe(deleteResonse -> {
           // The response message is split on commas with any surrounding spaces, and those ids
           // are removed from idList; for example, selected ids a, b, c with message "a, b" leave
           // [c], which goes to deleteFromUiExcept, while an empty remainder calls deleteFromUi.
           List<String> failedDeleteLeavesId = Arrays.asList(deleteResonse.message.split("\\s*,\\s*"));
           idList.removeAll(failedDeleteLeavesId);

           if(idList.isEmpty()) {
               view.showMessage("Deleted Success");
               view.deleteFromUi();
           } else {
               view.showMessage("Some Leaves could not be deleted");
               view.deleteFromUiExcept(idList);
           }
       }, e -> {
           view.showMessage("Something went wrong");
           view.progressBarShow(false);
           view.emptyListShow(false);
       }));
    }

    @Override
    public void clear() {
        mCompositeDisposable.dispose();
    }
}
