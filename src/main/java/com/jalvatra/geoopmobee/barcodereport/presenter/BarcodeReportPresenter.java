/*
 * Drives a two-screen flow: jobs are loaded from the repository into the first screen, the job
 * list is used to fetch notes for the second screen, and the selected note ids plus the view's job
 * id, name and signature file are sent to build a barcode report. isFirstScreen records which
 * screen is active, and it decides both what the single menu action does and how back is handled.
 * Every RxJava subscription is added to one CompositeDisposable, which onClear disposes. The
 * constructor already shows progress; initGettingJobs or restoreInstanceState later hides it.
 */
package com.jalvatra.geoopmobee.barcodereport.presenter;

import android.util.Log;

import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.barcodereport.model.RepoContract;
import com.jalvatra.geoopmobee.barcodereport.model.RepoImp;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BarcodeReportPresenter implements BarcodeReportContract.BarcodeContractPresenter {

    private static final String GENERATE_STRING = "Generate";
    private static final String CHOOSE_ONE_JOB_MESSAGE = "You have to choose at least one job ";
    private static final String ALLFIELD_CHECK = "You have to choose at least one Note " +
            ", enter " + "name  and Signature";
    public BarcodeReportContract.BarcodeContractView view;
    public RepoContract repoContract;
    public List<JobWithNotes> jobList;
    public List<Note> notes;
    private CompositeDisposable mCompositeDisposable;

    /**
     * Starts on the job list; changed by the two handling methods, backPressedClicked and
     * setIsFirstpage.
     */
    private boolean isFirstScreen = true;

    public BarcodeReportPresenter(BarcodeReportContract.BarcodeContractView view) {
        this.view = view;
        mCompositeDisposable = new CompositeDisposable();
        repoContract = new RepoImp();
        view.showProgress(true);
    }


    /**
     * Rebuilds the job list from jobList and shows only the first screen; used after jobs load and
     * when restoring onto the first screen.
     */
    private void handlingFirstScreen() {
        isFirstScreen = true;
        view.showJobLists(jobList);
        view.showFirstScreen(true);
        view.showSecondScreen(false);
        view.showProgress(false);
    }

    /**
     * Does not hide the job list itself, because jobSelectedClikced hides both screens before
     * notes are requested. The menu rename makes the same item mean generate.
     */
    private void handlingSecondScreen() {
        isFirstScreen = false;
        view.showSecondScreen(true);
        view.showNoteList(notes);
        view.changeMenuName(GENERATE_STRING);
        view.showProgress(false);
    }

    /**
     * True as soon as any job is selected; a null list counts as nothing selected.
     */
    private boolean validateClickedJobs() {
        if (jobList == null)
            return false;
        for (JobWithNotes jobWithNotes : jobList) {
            if (jobWithNotes.isSelected())
                return true;
        }
        return false;
    }

    private boolean validateClickedNotes() {
        for (Note note : notes) {
            if (note.isSelected())
                return true;
        }
        return false;
    }

    @Override
    public boolean backPressedClicked() {
        // On the second screen back returns to the job list and consumes the event by returning
        // false. The job adapter is rebuilt only if the view has none, so an existing list keeps
        // its shown selections. On the first screen true lets the host handle back normally.
        if (!isFirstScreen) {
            view.showSecondScreen(false);
            if (view.checkJobsAdapterNull())
                view.showJobLists(jobList);
            view.showFirstScreen(true);
            isFirstScreen = true;
            return false;
        }

        return true;
    }

    @Override
    public void saveInstanceState() {

    }

    /**
     * Joins ids with commas and no trailing comma, e.g. ["12","40","7"] becomes "12,40,7"; one id
     * gives no comma, an empty list an empty string.
     */
    public void generateBarcode(List<String> list, String jobId, String name, File file) {
        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            idList.append(list.get(i));
            if (i + 1 < list.size())
                idList.append(",");
        }
        mCompositeDisposable.add(repoContract.generateBarcodeReport(idList.toString(), jobId,
                name, file).
                subscribe(response -> {
                    view.finishSuccess(response.getMedia());
                    Log.e("test", "" + response.toString());

                }, throwable -> {
                    view.showProgress(false);
                    view.showSecondScreen(true);
                    view.showToast(throwable.getMessage());
                }));
    }

    @Override
    public void restoreInstanceState() {
        // Replays the saved screen from the lists given through the setters, without querying the
        // repository again.
        if (isFirstScreen) {
            handlingFirstScreen();
        } else {
            handlingSecondScreen();
        }

    }

    @Override
    public void onClear() {
        mCompositeDisposable.dispose();
    }

    @Override
    public void initGettingJobs() {

        repoContract.initQueryForBarcode();
        mCompositeDisposable.add(repoContract.getJobList().subscribe(job -> {
            this.jobList = job;
            handlingFirstScreen();
        }, throwable -> {
            view.showProgress(false);
        }));
    }

    @Override
    public void jobSelectedClikced() {
        // The single menu action depends on the step: on the first screen it loads notes, on the
        // second it generates the report.
        if (isFirstScreen) {
            if (validateClickedJobs()) {
                view.showProgress(true);
                // Both screens are hidden while notes load so only the progress bar shows.
                view.showFirstScreen(false);
                view.showSecondScreen(false);
                // The full jobList is passed, not only the selected jobs.
                mCompositeDisposable.add(repoContract.getNoteList(jobList).subscribe(job -> {
                    this.notes = job;
                    handlingSecondScreen();
                }, throwable -> {
                    view.showProgress(false);
                    view.showFirstScreen(true);
                    view.showToast(throwable.getMessage());
                }));
            } else {
                view.showToast(CHOOSE_ONE_JOB_MESSAGE);
            }
        } else {
            // Name and signature are checked by the view first, and notes are checked only if that
            // passes; any failure shows one combined message.
            if (view.validateInputSecondScreen() && validateClickedNotes()) {
                ArrayList<String> ids = new ArrayList<>();
                // Collects selected note ids as strings in list order, e.g. selected notes 5 and 9
                // give ["5","9"].
                for (Note note : notes) {
                    if (note.isSelected())
                        ids.add(note.getId() + "");
                }
                view.showFirstScreen(false);
                view.showSecondScreen(false);
                view.showProgress(true);
                generateBarcode(ids, view.getJobId(), view.getName(), view.getFile());
            } else {
                view.showToast(ALLFIELD_CHECK);

            }
        }

    }

    /**
     * These casts assume the stored lists are ArrayList instances or null; the setters only store
     * ArrayLists.
     */
    @Override
    public ArrayList<JobWithNotes> getJobList() {
        return (ArrayList<JobWithNotes>) jobList;
    }

    @Override
    public ArrayList<Note> getNoteList() {
        return (ArrayList<Note>) notes;
    }

    @Override
    public boolean getIsFirstPage() {
        return isFirstScreen;
    }

    @Override
    public void setJobList(ArrayList<JobWithNotes> jobList) {
        this.jobList = jobList;
    }

    @Override
    public void setNoteList(ArrayList<Note> noteList) {
        this.notes = noteList;
    }

    @Override
    public void setIsFirstpage(boolean isFirstPage) {
        isFirstScreen = isFirstPage;
    }
}
