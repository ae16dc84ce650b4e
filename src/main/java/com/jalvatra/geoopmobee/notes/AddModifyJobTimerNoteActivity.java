/*
 * Activity that creates or modifies a job timer note. It runs as a small state machine over
 * TimerStatus, and every click moves it one step. In create mode (mode 1) the note is built from
 * the logged user and the job id, and the first click saves it after the user confirms a dialog.
 * In other modes the note is loaded from the notes repository and starts as STARTED. The next
 * click records the end time, writes the elapsed hours into the quantity field and shows the
 * hourly rate picker and the save control. Text watchers and the spinner listener copy every edit
 * into mNote, and save validates it before it is dispatched.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddModifyJobTimerNoteActivity extends BaseActivity implements OnClickListener {

    /**
     * FINISHED is reached from STOPPED, and toggleVisibleItems makes no changes for it.
     */
    public enum TimerStatus {
        NOT_STARTED,
        STARTED,
        STOPPED,
        FINISHED
    }

    private LoggedUser mUser;
    /**
     * Value 1 means a new note; any other value, including the default 0 when there are no extras,
     * loads an existing note.
     */
    private int mMode;
    private long mJobId;
    private long mNoteId;
    private Note mNote;

    /**
     * Holds the creation time for a new note; for an existing note it is replaced by the stored
     * start time.
     */
    private final Calendar startCal = Calendar.getInstance();
    /**
     * Stays null until the timer is stopped, and setDurationValue needs it set.
     */
    private Calendar endCal = null;
    private TimerStatus status = TimerStatus.NOT_STARTED;

    @InjectView(R.id.bothDescription)
    private EditText description;

    @InjectView(R.id.titleText)
    private TextView title;

    @InjectView(R.id.noteTimerStartButton)
    private Button startBtn;

    @InjectView(R.id.noteTimerStopButton)
    private Button stopBtn;

    @InjectView(R.id.save)
    private TextView save;

    @InjectView(R.id.timeStarted)
    private TextView startTime;

    @InjectView(R.id.timeEnded)
    private TextView endedTime;

    @InjectView(R.id.editTextQuantity)
    private EditText editTextQuantity;

    @InjectView(R.id.spinnerRate)
    private Spinner spinnerRate;

    @InjectView(R.id.rates_container)
    private View ratesContainer;

    @InjectView(R.id.rates_header)
    private View ratesHeader;

    private boolean checkFields() {
        // The rate check runs only after the description check passes, and both must report
        // non-empty.
        return !Utils.isEmpty(this, description, "Please enter job description.") &&
                !Utils.isEmpty(this, spinnerRate, "Please select hourly rate");
    }

    private void setDurationValue() {
        // Converts the elapsed milliseconds to hours; for example, 5,400,000 ms gives 1.5, shown
        // as "1.50".
        double duration = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000.0 / 60.0 / 60.0;
        // Locale.ENGLISH ensures a dot decimal separator, which the quantity watcher's
        // Float.parseFloat accepts.
        String format = String.format(Locale.ENGLISH, "%.2f", duration);
        editTextQuantity.setText(format);
    }

    private void setNote() {
        // mMode is passed through, so mode 1 creates a note and any other value modifies one.
        CreateModifyNoteLocalCommand notesHandler = new CreateModifyNoteLocalCommand(mNote, mMode);
        notesHandler.dispatchAction();
    }

    private void toggleVisibleItems() {
        switch (status) {
            case NOT_STARTED:
                // NOT_STARTED falls through into the STARTED branch, so the rate views are hidden
                // in both states.
                startBtn.bringToFront();
                startBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
                save.setVisibility(View.INVISIBLE);
                save.setClickable(false);
                // falls through
            case STARTED:
                stopBtn.bringToFront();
                save.setVisibility(View.INVISIBLE);
                save.setClickable(false);
                ratesContainer.setVisibility(View.GONE);
                ratesHeader.setVisibility(View.GONE);
                break;
            case STOPPED:
                stopBtn.bringToFront();
                // After stopping, the stop button stays on top but disabled, and save and the rate
                // picker appear.
                stopBtn.setEnabled(false);
                save.setVisibility(View.VISIBLE);
                save.setClickable(true);
                ratesContainer.setVisibility(View.VISIBLE);
                ratesHeader.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void updateNote() {
        if (checkFields()) {
            setNote();
        }
    }

    @Override
    public void onClick(View v) {
        // The branch depends on the status, not on which view was clicked, so any click advances
        // the timer one step.
        switch (status) {
            case NOT_STARTED:
                status = TimerStatus.STARTED;
                startBtn.setEnabled(false);
                // Setting this text fires the description watcher, which copies "Job Timer" into
                // mNote.
                if (Utils.isEmpty(mNote.getDescription())) description.setText("Job Timer");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Adding Timer");
                builder.setMessage(R.string.note_timer_started_message);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                // The note is stored only when the dialog's OK is pressed, and then the screen
                // closes.
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                    setNote();
                    finish();
                }
            });
            builder.show();

                break;
            case STARTED:
                status = TimerStatus.STOPPED;
                // endCal has to be set here, before setDurationValue reads it.
                endCal = Calendar.getInstance();
                CharSequence endTime = DateFormat.format("yyyy-MM-dd kk:mm", endCal);
                endedTime.setText(endTime);
                // Writing the quantity text triggers its watcher, which stores the hours on mNote.
                setDurationValue();
                // A stopped timer is saved with type "time", while a new one is created as
                // "timer".
                mNote.setNoteType("time");
                break;
            case STOPPED:
                status = TimerStatus.FINISHED;
                break;
            default:
                break;
        }
        toggleVisibleItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_note_timer);

        // The logged user supplies the owner fields for new notes and the task list for the rate
        // spinner.
        mUser = GeoopSession.getInstance().getLoggedUser();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMode = extras.getInt("mode");
            mJobId = extras.getInt("job_id");
            // note_id is read only outside create mode, and the int extras are widened into the
            // long fields.
            if (mMode != 1) {
                mNoteId = extras.getInt("note_id");
            }
        }
        if (mMode == 1) {
            mNote = new Note();
            mNote.setJob(mJobId);
            mNote.setNoteType("timer");
            mNote.setStartTime(startCal.getTimeInMillis() / 1000);
            mNote.setUser(mUser.getId());
            mNote.setFirstName(mUser.getFirstName());
            mNote.setLastName(mUser.getLastName());
            mNote.setCompany(mUser.getCompany());
            mNote.setInvoice(true);
        } else {
            try {
                mNote = GeoopApplication.dbFactory.getNotesRepository().queryForId(mNoteId);
            } catch (SQLException e) {
                Ln.e(e);
                mNote = new Note(mNoteId);
            }
            title.setText("Modify Timer");
            description.setText(mNote.getDescription());
            // An existing timer is treated as running, so its first click stops it.
            status = TimerStatus.STARTED;

            try {
                // The stored start is in seconds and is multiplied by 1000 to give milliseconds;
                // values of zero or less leave startCal at the current time.
                long startTimeL = mNote.getStartTime() * 1000;
                if (startTimeL > 0) {
                    startCal.setTimeInMillis(startTimeL);
                    CharSequence formatedStartTime = DateFormat.format("yyyy-MM-dd kk:mm", startCal);
                    startTime.setText(formatedStartTime);
                    endedTime.setText("");
                }
            } catch (Exception e) {
                startTime.setText("Time not available");
                Ln.e(e);
            }
        }

        // Description text set earlier in onCreate comes before this listener, so it is not
        // reported again.
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mNote.setDescription(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        editTextQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            String string = s.toString();
                float quantity;
                try {
                    // An empty field counts as 0, and so does unparseable input, through the
                    // catch.
                    quantity = string.length() > 0 ? Float.parseFloat(string) : 0;
                } catch (NumberFormatException e) {
                    // Partial input such as "." or "-" also counts as 0.
                    quantity = 0;
                }
            mNote.setQuantity(quantity);
        }

        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    });

        // The spinner positions index the same mUser.getTasks() list that onItemSelected reads
        // from.
        ArrayAdapter<Task> adapter = new ArrayAdapter<Task>(this, android.R.layout.simple_spinner_item, mUser.getTasks());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRate.setAdapter(adapter);
        spinnerRate.setOnItemSelectedListener(new OnItemSelectedListener() {

            // For an existing note, the first selection comes from the spinner itself, not the user.
            private boolean mInitialSelection = mMode != 1;

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Skips exactly one callback, after which every selection overwrites the note's
                // fields.
                if (mInitialSelection) {
                    mInitialSelection = false;
                    return;
                }
                Task task = mUser.getTasks().get(position);
                // A chosen task replaces the description, unit cost, task id and item code; the
                // setText below then writes the same description back through the watcher.
                mNote.setDescription(task.getDefaultDescription());
                mNote.setUnitCost(task.getChargeRate());
                mNote.setTask(task.getId());
                mNote.setItemCode(task.getDescription());
                description.setText(mNote.getDescription());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Applies the starting layout for the initial status: NOT_STARTED in create mode and
        // STARTED otherwise.
        toggleVisibleItems();
    }

    /**
     * finish() runs whether or not validation passed, so an invalid note closes the screen without
     * being stored.
     */
    public void save(View view) {
        updateNote();
        finish();
    }
}
