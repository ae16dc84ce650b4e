/*
 * Runs a timer-style note as a small state machine held in mStatus, sharing one Note object with
 * the host activity through INoteFragment. Pressing start records the start time in seconds, shows
 * a confirmation dialog, then saves the note and closes the activity. Pressing stop stamps the end
 * time, converts the elapsed seconds into hours in the quantity field, and switches the note type
 * from TIMER to TIME. When the fragment resumes or the rate picker closes, fillData rebuilds the
 * state and the fields from the note, and text watchers copy user edits back into the note.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Note.NoteType;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.device.DateTime;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.notes.DismissableDialog.OnDismissListener;
import com.jalvatra.geoopmobee.notes.ratepicker.RatePickerDialogFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

import roboguice.inject.InjectView;

public class NoteTimerFragment extends RoboSherlockFragment implements OnClickListener,
        OnDismissListener {

    public enum TimerStatus {
        NOT_STARTED, STARTED, STOPPED, FINISHED
    }

    @InjectView(R.id.noteTimerStartButton)
    private Button startBtn;
    @InjectView(R.id.noteTimerStopButton)
    private Button stopBtn;

    @InjectView(R.id.timeStarted)
    private TextView startTime;

    @InjectView(R.id.unit_price)
    private EditText unit_price;

    @InjectView(R.id.item_code)
    private EditText item_code;

    @InjectView(R.id.quantity_row)
    private View quantity_row;

    @InjectView(R.id.quantity)
    private EditText quantity;

    @InjectView(R.id.search_task)
    private View search_task;

    @InjectView(R.id.timeEnded)
    private TextView endedTime;

    @InjectView(R.id.rates_container)
    private View ratesContainer;

    @InjectView(R.id.rates_header)
    private View ratesHeader;

    private long _billingClientId;
    private int mMode;
    private Note mNote;
    private long mCustomerId;

    private INoteFragment mParent;

    /**
     * Infers the timer state from the note alone: a positive start time means STARTED, and a
     * positive quantity as well means STOPPED. The end time is then rebuilt as start plus quantity
     * hours, e.g. start 1000 with quantity 1.5 gives 1000 + 5400 = 6400 seconds.
     */
    private void fillData() {
        if (mNote != null) {
            item_code.setText(mNote.getItemCode());
            // Setting text here fires the item code watcher added in onViewCreated, which writes
            // the same value straight back to the note.
            unit_price.setText(String.valueOf(mNote.getUnitCost()));
            if (mNote.getStartTime() > 0) {
                mStatus = TimerStatus.STARTED;
                startTime.setText(DateTime.getTodayorDate(mNote.getStartTime()));
                if (mNote.getQuantity() > 0) {
                    mStatus = TimerStatus.STOPPED;
                    quantity.setText(String.valueOf(mNote.getQuantity()));
                    // quantity is in hours, start time in seconds
                    endedTime.setText(DateTime.getTodayorDate((long) ((long) mNote.getStartTime() + mNote
                            .getQuantity() * 3600)));

                }
            }
            toggleVisibleItems();
        }
    }

    /**
     * Starts as NOT_STARTED on every new instance and is not saved in the bundle, so after
     * recreation fillData re-derives it from the restored note.
     */
    private TimerStatus mStatus = TimerStatus.NOT_STARTED;

    /**
     * The keys and the mode value are read back in onCreateView; mode 1 makes a fresh note there
     * unless saved state exists.
     */
    public static NoteTimerFragment newInstance(int mode, long customerId, long billingClientId) {
        Bundle arguments = new Bundle();
        arguments.putLong("customer_id", customerId);
        arguments.putLong("billing_client_id", billingClientId);
        arguments.putInt("mode", mode);

        NoteTimerFragment fragmnet = new NoteTimerFragment();
        fragmnet.setArguments(arguments);
        return fragmnet;
    }

    /**
     * Replaces the note from the activity with a new TIMER note that keeps only its job and user,
     * then hands the new note back to the parent. It relies on onAttach having already set mNote.
     */
    private void setDefaults() {
        long job_id = mNote.getJob();
        long user_id = mNote.getUser();

        mNote = new Note();
        mNote.setJob(job_id);
        mNote.setUser(user_id);
        mNote.setNoteType(NoteType.TIMER.toString());
        mParent.setNote(mNote);
    }

    // Converts the elapsed seconds since the start time into hours.
    private void setDurationValue(long endedTimeinMileis) {
        long startTimeinMileis = (long) mNote.getStartTime();
        double duration = (double) (endedTimeinMileis - startTimeinMileis) / 60 / 60;

        String formattedString = String.format(Locale.ENGLISH, "%.2f", duration);
        quantity.setText(formattedString);
    }

    /**
     * The picker calls onDismiss on this fragment when it closes, and that reloads the fields from
     * the note.
     */
    private void showSearchTask() {

        RatePickerDialogFragment rate = RatePickerDialogFragment.newInstance(mCustomerId,
                _billingClientId, false);
        rate.setOnDismissListener(this);
        // 1: dialog style without a title
        rate.setStyle(1, R.style.Theme_Sherlock_Light_Dialog);
        DialogUtils.hideAndShow(getFragmentManager(), rate);
    }

    /**
     * FINISHED falls to the default branch and leaves the views as they are. STARTED changes no
     * visibility and only brings the stop button forward.
     */
    private void toggleVisibleItems() {
        switch (mStatus) {
            case NOT_STARTED:
                startBtn.bringToFront();
                startBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
                mParent.saveVisible(false);
                quantity_row.setVisibility(View.INVISIBLE);
                break;

            case STARTED:
                stopBtn.bringToFront();
                quantity_row.setVisibility(View.INVISIBLE);
                break;

            case STOPPED:
                stopBtn.bringToFront();
                stopBtn.setEnabled(false);
                mParent.saveVisible(true);
                quantity_row.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement INoteFragment, or this cast throws ClassCastException.
        // The note is fetched here so that it exists before onCreateView runs.
        mParent = (INoteFragment) activity;
        mNote = mParent.getNote();
    }

    @Override
    public void onClick(View v) {

        switch (mStatus) {
            case NOT_STARTED:
                mStatus = TimerStatus.STARTED;
                startBtn.setEnabled(false);
                if (Utils.isEmpty(mNote.getDescription())) {
                    mNote.setDescription("Job timer");
                    mParent.setNote(mNote);
                }
                Calendar today = Calendar.getInstance();
                // Stored in whole seconds so it lines up with the quantity-to-end-time arithmetic
                // in fillData.
                mNote.setStartTime(today.getTimeInMillis() / 1000);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Adding Timer");
                builder.setMessage(R.string.note_timer_started_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mParent.saveNote(true, false);
                        // Saving and closing happen only when OK is pressed. If the dialog is
                        // dismissed another way, the state stays STARTED with the start time set
                        // but not saved.
                        getActivity().finish();
                    }
                });
                builder.show();
                break;

            case STARTED:
                mStatus = TimerStatus.STOPPED;
                Time timee = new Time();
                timee.setToNow();
                // toMillis(true) ignores daylight-saving information, and dividing by 1000 gives
                // the seconds that setDurationValue expects.
                long endedTimeinMileis = (timee.toMillis(true) / 1000);
                endedTime.setText(DateTime.getTodayorDate(endedTimeinMileis));
                setDurationValue(endedTimeinMileis);
                mNote.setNoteType(NoteType.TIME.toString());
                break;

            case STOPPED:
                mStatus = TimerStatus.FINISHED;
                break;
            default:
                break;
        }
        toggleVisibleItems();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Values from the saved state are applied after the arguments, so the restored values win.
        // The restored note also replaces the one taken in onAttach.
        Bundle args = getArguments();
        if (args != null) {
            mCustomerId = args.getLong("customer_id");
            _billingClientId = args.getLong("billing_client_id");
            mMode = args.getInt("mode");
        }
        if (savedInstanceState != null) {
            mCustomerId = savedInstanceState.getLong("customer_id");
            _billingClientId = savedInstanceState.getLong("billing_client_id");
            mMode = savedInstanceState.getInt("mode");
            mNote = DefaultFactory.deserialize(savedInstanceState.getString("note_data"), Note.class);
            mParent.setNote(mNote);
        } else if (mMode == 1) {
            // Mode 1 without saved state always begins from a blank timer note.
            setDefaults();
        }

        return inflater.inflate(R.layout.note_timer_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParent = null;
    }

    @Override
    public void onDismiss() {
        // The rate picker can close after this fragment has been detached, when mParent is null,
        // so the guard comes before touching the parent.
        if (getActivity() == null) {
            return;
        }
        mParent.setNote(mNote);
        fillData();
    }

    @Override
    public void onResume() {
        super.onResume();
        fillData();
        // Pushes the note back after fillData, whose text updates may have changed its item code
        // and quantity.
        mParent.setNote(mNote);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("customer_id", mCustomerId);
        outState.putLong("billing_client_id", _billingClientId);
        outState.putInt("mode", mMode);
        // These keys must match the ones read in onCreateView.
        outState.putString("note_data", DefaultFactory.serialize(mNote));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startBtn.setOnClickListener(this);
        stopBtn.setOnClickListener(this);
        quantity.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String text = arg0.toString();
                // An empty or unparseable field stores 0, which fillData later reads as "not
                // stopped".
                float totalTime = 0;
                if (text.length() > 0) {
                    try {
                        totalTime = Float.parseFloat(text);
                    } catch (NumberFormatException e) {
                        totalTime = 0;
                    }
                }
                mNote.setQuantity(totalTime);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        item_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mNote.setItemCode(s.toString());
            }
        });
        search_task.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSearchTask();
            }
        });
        startTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        endedTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

}
