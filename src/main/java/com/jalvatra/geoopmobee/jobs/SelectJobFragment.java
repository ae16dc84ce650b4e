/*
 * Lets the user attach a job to the note supplied by the host activity, which must implement
 * INoteFragment. Tapping the select_job text opens a JobListDialog. When the dialog is dismissed,
 * the chosen job is kept, and fillData shows its label and writes its id into the note. A
 * ContentObserver on the note content URI, active between onResume and onPause, fetches the note
 * again from the host and reapplies the chosen job.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.notes.INoteFragment;

import roboguice.inject.InjectView;

public class SelectJobFragment extends RoboSherlockFragment implements
        View.OnClickListener, DialogInterface.OnDismissListener {
    @InjectView(R.id.select_job)
    private TextView selectJob;

    private JobListDialog jobsDialog;
    private INoteFragment mParent;
    private Note mNote;
    private Job mJob;

    /**
     * Does nothing until both a note and a job exist. The label falls back from the title to the
     * job reference, and then to the numeric id, when the earlier ones are empty. The job id is
     * written into the current note on every call, so a newly fetched note gets it again.
     */
    private void fillData() {

        if (mNote == null || mJob == null) {
            return;
        }
        if (!mJob.getTitle().equalsIgnoreCase("")) {
            selectJob.setText(mJob.getTitle());
        } else {
            if (!mJob.getJobReference().equalsIgnoreCase("")) {
                selectJob.setText(mJob.getJobReference());
            } else {
                selectJob.setText(String.valueOf(mJob.getId()));
            }
        }

        mNote.setJob(mJob.getId());
    }

    private void setOnDismissListenerToThis() {
        jobsDialog.setOnDismissListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, a dialog still registered under the "dialog" tag is picked up and its
        // dismiss listener is pointed at this fragment, so a selection made in it still arrives
        // here.
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog");
        if (dialog != null && dialog instanceof JobListDialog) {
            jobsDialog = ((JobListDialog) dialog);
            setOnDismissListenerToThis();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // INoteFragment.
        mParent = ((INoteFragment) activity);
        mNote = mParent.getNote();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_job:
                // Each tap creates a new dialog, and this fragment is set as its dismiss listener
                // before it is shown.
                jobsDialog = new JobListDialog();
                setOnDismissListenerToThis();
                DialogUtils.hideAndShow(getFragmentManager(), jobsDialog);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.select_job_fragment, container,
                false);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (jobsDialog != null) {
            // The selected job may be null, for example on a cancel. The previous choice is then
            // kept.
            Job selected = jobsDialog.getSelectedJob();
            if (selected != null) {
                mJob = selected;
            }
            fillData();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The note is fetched again on each resume, so fillData writes into the host's current
        // note.
        mNote = mParent.getNote();
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Note.CONTENT_URI, true, observer);
        fillData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectJob.setOnClickListener(this);
    }

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // mParent is set in onAttach, and changes that arrive before then are ignored.
            if (mParent != null) {
                mNote = mParent.getNote();
                fillData();
            }
        }
    };
}
