/*
 * Shows a form for adding a new leave or editing an existing one, with spinners for category and
 * staff, start and end time fields and a description. The activity picks its mode in onCreate from
 * whether a Leave extra was passed, creates the presenter there and starts it from onStart; the
 * presenter then calls back to fill the spinners and times. Times are held in currentLeave as
 * seconds since the epoch and multiplied by 1000 for display. Saving goes through getLeave, which
 * copies the form into currentLeave, and the result goes back to the caller with RESULT_OK.
 */
package com.jalvatra.geoopmobee.unavailability.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.dialogs.DateTimePicker;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;
import com.jalvatra.geoopmobee.unavailability.presenter.AddEditUnavailibilityContract;
import com.jalvatra.geoopmobee.unavailability.presenter.AddEditUnavalibilityPresenter;
import com.jalvatra.geoopmobee.unavailability.view.adapter.LeaveCategoryAdapter;
import com.jalvatra.geoopmobee.unavailability.view.adapter.StafAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AddEditUnavailibilityView extends BaseActivity implements AddEditUnavailibilityContract.AddEditUnavailibilityViewContract{

    @BindView(R.id.LEAVE_TELEPHONE) public ImageView LEAVETELEPHONE;
    @BindView(R.id.STAFF_SPINNER_TITLE) public TextView STAFFSPINNERTITLE;
    @BindView(R.id.STAFF_SPINNER) public Spinner STAFFSPINNER;
    @BindView(R.id.LEAVE_START_TIME_LABEL) public TextView LEAVESTARTTIMELABEL;
    @BindView(R.id.LEAVE_START_TIME_ET) public TextView LEAVESTARTTIMEET;
    @BindView(R.id.LEAVE_END_TIME_LABEL) public TextView LEAVEENDTIMELABEL;
    @BindView(R.id.LEAVE_END_TIME_ET) public TextView LEAVEENDTIMEET;
    @BindView(R.id.LEAVE_EDIT_CREATED_BY_AREA) public LinearLayout LEAVEEDITCREATEDBYAREA;
    @BindView(R.id.LEAVE_CREATEDBY_TITLE) public TextView LEAVECREATEDBYTITLE;
    @BindView(R.id.LEAVE_CREATEDBY_TEXT) public TextView LEAVECREATEDBYTEXT;
    @BindView(R.id.descriptionarea) public LinearLayout descriptionarea;
    @BindView(R.id.LEAVE_EDIT_DESCRIPTION_FIELD) public EditText LEAVEEDITDESCRIPTIONFIELD;
    @BindView(R.id.LEAVE_NOTE_CANNOT_EDIT_LAYOUT) public LinearLayout LEAVENOTECANNOTEDITLAYOUT;
    @BindView(R.id.progress) public ProgressBar progress;
    private MenuItem saveItem, cancelItem;
    private AddEditUnavailibilityContract.AddEditUnavailibilityPresenterContract presenter;
    /**
     * The leave being built or edited; the time pickers, setDateToday and addDataCurrentLeave all
     * write into it, and editFinish returns it to the caller.
     */
    private Leave currentLeave;
    public boolean isAdd = true;
    @BindView(R.id.LEAVE_TYPE_SPINNER) public Spinner LEAVETYPESPINNER;
    @BindView(R.id.LEAVE_TOP_LAYOUT) public LinearLayout LEAVETOPLAYOUT;
    @BindView(R.id.scrollView3) public ScrollView scrollView3;

    public StafAdapter staffAdapter;
    public LeaveCategoryAdapter leaveCategoryAdapter;
    /**
     * Key for the Leave both in the starting intent and in the result intent.
     */
    public final static String LEAVE_STRING_KEY = "leave_string_key";
    public Unbinder unbinder;
    public static String dateConvertFormat = "dd MMMM yyyy, hh:mm";
    /**
     * Formats second-based times after they are turned into milliseconds; it is static and so
     * shared by every instance of this activity.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateConvertFormat);
    /**
     * Created once with the instance, so it holds the time the activity was created, not the time
     * of a later click; it supplies the default times in setDateToday and in the pickers.
     */
    public Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Picker callbacks receive seconds, store them on currentLeave and show them formatted; for
     * example 86400 becomes Date(86400000), one day after the epoch.
     */
    private final DateTimePicker.OnTimeSelectedListener startTimePicked = new DateTimePicker.OnTimeSelectedListener() {
        @Override
        public void onTimeSelected(long timestamp) {
            currentLeave.setStartDate(timestamp);
            LEAVESTARTTIMEET.setText(dateFormatter.format(new Date(timestamp * 1000)));
        }
    };

    private final DateTimePicker.OnTimeSelectedListener endTimePicked = new DateTimePicker.OnTimeSelectedListener() {
        @Override
        public void onTimeSelected(long timestamp) {
            currentLeave.setEndAt(timestamp);
            LEAVEENDTIMEET.setText(dateFormatter.format(new Date(timestamp * 1000)));
        }
    };

    /**
     * Passing a null Leave opens the screen in add mode; a non-null one is read back in onCreate
     * with getSerializableExtra.
     */
    public static void start(Context context, Leave e) {
        Intent starter = new Intent(context, AddEditUnavailibilityView.class);
        starter.putExtra(LEAVE_STRING_KEY, e);
        context.startActivity(starter);
    }

    @Override
    public void addFinished(String id){
        currentLeave.setId(id);
        editFinish();
    }

    @Override
    public void editFinish(){
       Intent intent = new Intent();
        intent.putExtra(LEAVE_STRING_KEY, currentLeave);
        setResult(RESULT_OK, intent);
       finish();
    }

    @Override
    public boolean getIsAdd(){
        return isAdd;
   }

    @Override
    public Leave getLeave(){
        // Returns null when validation fails, which makes the presenter's saveLeave stop before
        // any request.
        boolean isAddedAllData = addDataCurrentLeave();
        return isAddedAllData ? currentLeave : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_leave);
        ButterKnife.bind(this);
        Leave leave = (Leave) getIntent().getSerializableExtra(LEAVE_STRING_KEY);

        // No extra means add mode with a fresh Leave; otherwise the passed leave is edited in
        // place.
        isAdd = leave == null ? true : false;
        if(!isAdd){
            this.currentLeave = leave;
        }else{
            this.currentLeave = new Leave();
        }
        presenter = new AddEditUnavalibilityPresenter(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_edit_leave, menu);

        saveItem = menu.findItem(R.id.save);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the presenter's subscriptions here keeps late repository results from calling
        // into a destroyed activity.
        presenter.clear();
    }

    @OnClick(R.id.LEAVE_END_TIME_ET)
    public void onLEAVEENDTIMEETClicked() {
        // Opens the picker at the stored end time, or at cal's time in seconds while the end is
        // still 0.
        pickTime(endTimePicked, currentLeave.getEndAt() == 0 ? cal.getTime().getTime() / 1000 : currentLeave.getEndAt(), null);
    }

    @OnClick(R.id.LEAVE_START_TIME_ET)
    public void onLEAVESTARTTIMEETClicked() {
        pickTime(startTimePicked, currentLeave.getStartDate() == 0 ? cal.getTime().getTime() / 1000 : currentLeave.getStartDate(), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.save:
                presenter.saveLeave();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(isAdd){
            getSupportActionBar().setTitle("Add Leave");
        }else{
            getSupportActionBar().setTitle("Edit Leave");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs on every onStart, so the category and staff lists are fetched again each time the
        // activity comes back to the foreground.
        presenter.start();
    }

    @Override public void progressBarShow(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setDataOfLeave() {
        LEAVEEDITDESCRIPTIONFIELD.setText(currentLeave.getDescription());
        LEAVESTARTTIMEET.setText(dateFormatter.format(new Date(currentLeave.getStartDate() * 1000)));
        LEAVEENDTIMEET.setText(dateFormatter.format(new Date(currentLeave.getEndAt() * 1000)));
        // Selection relies on the spinner adapters set by showAll, which the presenter calls just
        // before this method.
        setLeaveCategory(currentLeave.getLeave_category_id());
        setSelectedStaff(currentLeave.getStaff_id());
    }

    @Override
    public void setDateToday() {
        // The default end is 100000 ms, or 100 seconds, after the start; for example 1000000500 ms
        // gives start 1000000 s and end 1000100 s, since integer division drops the remainder.
        currentLeave.setStartDate(cal.getTimeInMillis()/1000);
        currentLeave.setEndAt((cal.getTimeInMillis()+ 100000)/1000);

        LEAVESTARTTIMEET.setText(dateFormatter.format(new Date(currentLeave.getStartDate() * 1000)));
        LEAVEENDTIMEET.setText(dateFormatter.format(new Date(currentLeave.getEndAt() * 1000)));
    }

    private boolean addDataCurrentLeave(){
        boolean isAddedAll = true;
        // An end equal to the start passes; only a start strictly after the end is rejected with a
        // message, and then currentLeave keeps its earlier category, staff and description.
        if(currentLeave.getStartDate() > currentLeave.getEndAt()) {
            showMessage("Start Date should be before end date");
            isAddedAll = false;
        }else {
            // Reads the spinner selections, assuming showAll has filled both adapters; the staff
            // id is stored as text, and the staff name as first and last name joined by a space.
            LeaveCategory leaveCategory = (LeaveCategory) LEAVETYPESPINNER.getSelectedItem();
            User staff = (User) STAFFSPINNER.getSelectedItem();

            currentLeave.setCategoryName(leaveCategory.getCategory_name());
            currentLeave.setLeave_category_id(leaveCategory.getId());
            currentLeave.setDescription(LEAVEEDITDESCRIPTIONFIELD.getText().toString().trim());
            currentLeave.setStaff_id("" + staff.getId());
            currentLeave.setStaff_name(staff.getFirstName() + " " + staff.getLastName());
            isAddedAll = true;
        }
        return isAddedAll;
    }

    public void showAll(List<LeaveCategory> leaveCategories, List<User> staffs){
        leaveCategoryAdapter = new LeaveCategoryAdapter(this,R.layout.note_type_list_row, leaveCategories);
        LEAVETYPESPINNER.setAdapter(leaveCategoryAdapter);

        staffAdapter = new StafAdapter(this,R.layout.note_type_list_row,staffs);
        STAFFSPINNER.setAdapter(staffAdapter);
    }

    @Override
    public void showHideEveryThing(boolean b) {
        scrollView3.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void pickTime(DateTimePicker.OnTimeSelectedListener listener, Long time, Date candidate){
        // Every caller here passes a null candidate, so the picker is created with a null date and
        // its starting time comes only from setTime.
        Long date = candidate != null ? candidate.getTime() : null;
        DateTimePicker datePicker = DateTimePicker.newInstance(date);
        datePicker.setOnTimeSelectedListener(listener);
        datePicker.setTime(time);
        DialogUtils.destroyAndShow(getSupportFragmentManager(), datePicker);
    }

    private void setLeaveCategory(String leave_category_id) {
        if(LEAVETYPESPINNER == null || LEAVETYPESPINNER.getAdapter() == null){
            return;
        }
        // Linear scan that selects the first category whose id matches; if none matches, or the
        // adapter is not yet set, the current selection is left unchanged.
        for (int i = 0; i < LEAVETYPESPINNER.getCount(); i++) {
            LeaveCategory cat = (LeaveCategory) LEAVETYPESPINNER.getItemAtPosition(i);
            if (cat != null && cat.getId().equals(leave_category_id)) {
                LEAVETYPESPINNER.setSelection(i);
                return;
            }
        }
    }

    private void setSelectedStaff(String staffId) {
        if(STAFFSPINNER == null || STAFFSPINNER.getAdapter() == null){
            return;
        }
        for (int i = 0; i < STAFFSPINNER.getCount(); i++) {
            User staff = (User) STAFFSPINNER.getItemAtPosition(i);
            // User ids are turned into text before comparison with the string id kept on the
            // leave.
            if( staff != null && ("" + staff.getId()).equals(staffId)){
                STAFFSPINNER.setSelection(i);
                return;
            }
        }
    }

    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
