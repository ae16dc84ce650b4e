/*
 * Defines the two halves of a two-step barcode report flow. The view shows either a job list
 * (first screen) or a note list with name and signature inputs (second screen), toggles progress
 * and reports results. The presenter keeps the job list, the note list and the current screen, and
 * its getters and setters let the view carry those values across saved instance state.
 */
package com.jalvatra.geoopmobee.barcodereport.presenter;

import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface BarcodeReportContract {

    interface BarcodeContractView {


        /**
         * Lets the presenter tell whether the job list must be rebuilt when going back from the
         * second screen.
         */
        boolean checkJobsAdapterNull();

        void showFirstScreen(boolean yes);

        void showSecondScreen(boolean yes);

        void showJobLists(List<JobWithNotes> job);

        void showNoteList(List<Note> notes);

        void showProgress(boolean yes);

        boolean validateInputSecondScreen();

        void changeMenuName(String menuName);

        String getJobId();

        String getName();

        File getFile();


        void finishSuccess(String media);

        void showToast(String s);

    }

    interface BarcodeContractPresenter {

        void saveInstanceState();

        /**
         * The presenter returns true only when the host should run its default back handling.
         */
        boolean backPressedClicked();

        void restoreInstanceState();

        void onClear();

        void initGettingJobs();

        void jobSelectedClikced();

        ArrayList<JobWithNotes> getJobList();

        ArrayList<Note> getNoteList();

        boolean getIsFirstPage();

        void setJobList(ArrayList<JobWithNotes> jobList);

        void setNoteList(ArrayList<Note> noteList);

        void setIsFirstpage(boolean isFirstPage);
    }

}
