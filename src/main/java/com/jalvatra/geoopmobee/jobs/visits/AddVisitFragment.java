/*
 * Shows one visit for viewing, editing or creation, depending on the hosting activity's intent
 * action, and keeps that visit in mVisit as the single working copy. onCreate resolves mVisit from
 * saved state, an intent extra, the database or fresh defaults. onResume and onLoadFinished then
 * push it into the views through fillData. Time pickers and the user-selection dialog write back
 * into mVisit through the listener fields. Save returns the visit to the caller as a serialized
 * result extra. Delete and edits made in a separate edit activity go through the worker presenter,
 * which reports back through the success callbacks.
 */
package com.jalvatra.geoopmobee.jobs.visits;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.DataModelFragment;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.VisitLoader;
import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DateTimePicker;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.OnUserSelectedListener;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerContract;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerPresenter;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.users.UserDetailsFragment;
import com.jalvatra.geoopmobee.users.UsersListDialogFragment;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Serves as its own click handler, loader callback and presenter view, so every callback reads and
 * replaces the same mVisit field.
 */
public class AddVisitFragment extends GpFragment implements DataModelFragment<Visit>, View.OnClickListener, DefaultFactory.ObjectChangedIdListener, LoaderManager.LoaderCallbacks<Visit>, JobDetailsWorkerContract.JobDetailsWorkerViewContract {
    /**
     * Extra key under which the serialized visit is returned to the calling activity on save or
     * delete, and read back after an edit.
     */
    public static final String VISIT = "visit";
    /**
     * Key shared by the launching intent's extra and the saved-instance bundle, so both restore
     * paths deserialize the same JSON form.
     */
    private static final String VISIT_DATA = "visit_data";
    /**
     * Pattern of abbreviated weekday, day of month, abbreviated month and 24-hour time, with no
     * year; used for both the edit and the read-only time labels.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM HH:mm");
    @InjectView(R.id.visitAssignMeButton)
    private Button assignMeButton;
    @InjectView(R.id.description)
    private TextView assignedTo;
    @InjectView(R.id.avatar)
    private AvatarImageView avatar;
    @InjectView(R.id.details)
    private EditText details;
    @InjectView(R.id.end_time_edit)
    private TextView endTimeEdit;
    @InjectView(R.id.end_time_view)
    private TextView endTimeView;
    @InjectView(R.id.label)
    private EditText label;
    /**
     * Working visit shared by every method here; it is replaced wholesale by the loader result, an
     * edit result or restored state.
     */
    private Visit mVisit;
    @InjectView(R.id.start_time_edit)
    private TextView startTimeEdit;
    @InjectView(R.id.start_time_view)
    private TextView startTimeView;
    @InjectView(R.id.visitUnassignMeButton)
    private Button unassignMeButton;
    private JobDetailsWorkerContract.JobDetailsWorkerPresenterContract presenter = null;
    /**
     * The picker reports whole seconds, so the value is multiplied by 1000 before building a Date,
     * e.g. 90 becomes 90000 ms.
     */
    private final DateTimePicker.OnTimeSelectedListener startTimePicked = new DateTimePicker.OnTimeSelectedListener() {
        public void onTimeSelected(long timeInSeconds) {
            Date time = new Date(timeInSeconds * 1000);
            AddVisitFragment.this.mVisit.setStartTime(time);
            AddVisitFragment.this.startTimeEdit.setText(AddVisitFragment.dateFormatter.format(time));
        }
    };
    private final DateTimePicker.OnTimeSelectedListener endTimePicked = new DateTimePicker.OnTimeSelectedListener() {
        public void onTimeSelected(long timeInSeconds) {
            Date time = new Date(timeInSeconds * 1000);
            AddVisitFragment.this.mVisit.setEndTime(time);
            AddVisitFragment.this.endTimeEdit.setText(AddVisitFragment.dateFormatter.format(time));
        }
    };
    /**
     * A null selection clears the assignment. Otherwise the full user row is reloaded from the
     * database so that the display name and button logic see stored fields. If that lookup throws,
     * the visit keeps a User that carries only the id.
     */
    private final OnUserSelectedListener mUserSelectedListener = new OnUserSelectedListener() {
        public void onUserSelected(User user) {
            AddVisitFragment.this.avatar.bindUserModel(user);
            if (user == null) {
                AddVisitFragment.this.mVisit.setUser(null);
                AddVisitFragment.this.assignedTo.setText("UNASSIGNED");
            } else {
                User userDb = new User(user.getId());
                try {
                    userDb = (User) GeoopApplication.dbFactory.getUsersRepository().queryForId(user.getId());
                    // Runs only when the query succeeds, so the assign/unassign buttons are left
                    // unchanged after a failed lookup.
                    AddVisitFragment.this.doAssignMeAndUnassignMeButtonLogic(userDb);
                } catch (Exception e) {
                    Ln.e((Exception) e);
                }
                AddVisitFragment.this.mVisit.setUser(userDb);
                AddVisitFragment.this.assignedTo.setText(ModelUtils.getUserDisplayName(userDb));
            }
        }
    };

    /**
     * Holds the visit captured when the dialog was shown, so the delete acts on that object even
     * if mVisit is replaced meanwhile.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private final Visit visit;

        DeleteConfirmListener(Visit visit) {
            this.visit = visit;
        }

        public void onClick(DialogInterface dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE; any other button dismisses without deleting.
            if (which == -1) {
                AddVisitFragment.this.deleteVisit(this.visit, false);
            }
        }
    }

    /**
     * In view mode the time fields are swapped for read-only labels and the label is disabled. The
     * assignee name stays clickable in every mode because performUserAction decides what a tap
     * does.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean viewMode = isViewMode();
        if (!viewMode) {
            this.startTimeEdit.setOnClickListener(this);
            this.endTimeEdit.setOnClickListener(this);
        }
        this.assignedTo.setOnClickListener(this);
        this.label.setEnabled(!viewMode);
        if (viewMode) {
            // Input type 0 (TYPE_NULL) stops the keyboard from editing the details text in view
            // mode.
            this.details.setInputType(0);
        }
        // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of each edit/view pair of time
        // fields is shown.
        this.startTimeEdit.setVisibility(viewMode ? 8 : 0);
        this.endTimeEdit.setVisibility(viewMode ? 8 : 0);
        this.startTimeView.setVisibility(viewMode ? 0 : 8);
        TextView textView = this.endTimeView;
        int i = viewMode ? 0 : 8;
        textView.setVisibility(i);
        this.assignMeButton.setOnClickListener(this);
        this.unassignMeButton.setOnClickListener(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new JobDetailsWorkerPresenter(this);
        // The visit is resolved in order: saved state, then the intent's serialized extra, then a
        // database lookup by URI id. A fresh default visit is created only when none of these
        // produce one and there is no saved state.
        if (savedInstanceState != null) {
            this.mVisit = (Visit) DefaultFactory.deserialize(savedInstanceState.getString(VISIT_DATA), Visit.class);
        } else {
            if (getActivity() != null) {
                if (getActivity().getIntent() != null) {
                    String visitData = getActivity().getIntent().getStringExtra(VISIT_DATA);
                    if (visitData != null) {
                        this.mVisit = (Visit) DefaultFactory.deserialize(visitData, Visit.class);
                    } else {
                        try {
                            Dao visitsRepository = GeoopApplication.dbFactory.getVisitsRepository();
                            // The visit id is the last segment of the intent's data URI
                            List pathSegments = getActivity().getIntent().getData().getPathSegments();
                            String visitId = (String) pathSegments.get(pathSegments.size() - 1);
                            Ln.d("Visit ID:" + visitId);
                            String pathSegment = getActivity().getIntent().getData().getEncodedPath();
                            this.mVisit = (Visit) visitsRepository.queryForId(Long.parseLong(visitId));
                            Ln.d("mVisit:" + this.mVisit);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A new visit gets the current time in milliseconds as its id, the logged user's
            // account and user, and a one-hour slot starting now.
            if (this.mVisit == null) {
                this.mVisit = new Visit();
                // This id stays until onObjectChangedId reports a replacement.
                this.mVisit.setId(new Date().getTime());
                LoggedUser user = GeoopSession.getInstance().getLoggedUser();
                this.mVisit.setAccount(new Account(user.getAccountId()));
                // Placeholder holding only the id; the query below replaces it with the stored
                // record, and it remains if that query throws SQLException.
                this.mVisit.setUser(new User(user.getId()));
                this.mVisit.setStartTime(new Date());
                // 3600000 ms is one hour, so a visit starting at 09:00 ends at 10:00 by default.
                this.mVisit.setEndTime(new Date(this.mVisit.getStartTime().getTime() + 3600000));
                try {
                    long id = GeoopSession.getUserId();
                    User user0 = (User) GeoopApplication.dbFactory.getUsersRepository().queryForId(id);
                    this.mVisit.setUser(user0);
                } catch (SQLException e2) {
                    GeoopApplication.getBugTraker().logAndSendError(e2);
                }
            }
        }
        setHasOptionsMenu(true);
        // Retaining the instance keeps mVisit across configuration changes, alongside the bundle
        // path in onSaveInstanceState.
        setRetainInstance(true);
    }

    /**
     * Edit and delete appear only in view mode. They need either a visit whose end is still ahead
     * plus the ongoing-edit permission, or a visit wholly in the past plus the past-edit
     * permission. Save appears only outside view mode.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_visit_activity, menu);
        MenuItem editItem = menu.findItem(R.id.edit_visit);
        MenuItem saveItem = menu.findItem(R.id.save);
        MenuItem deleteItem = menu.findItem(R.id.delete_visit);
        boolean viewMode = isViewMode();
        boolean isVisitFuture = isVisitFuture();
        boolean isVisitPast = isVisitPast();
        if (viewMode) {
            if ((isVisitFuture && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditOngoingVisits()) || (isVisitPast && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditPastVisit())) {
                editItem.setVisible(true);
                deleteItem.setVisible(true);
            } else {
                editItem.setVisible(false);
                deleteItem.setVisible(false);
            }
        } else {
            editItem.setVisible(false);
            deleteItem.setVisible(false);
        }
        saveItem.setVisible(!viewMode);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_visit:
                editVisit(this.mVisit);
                return true;
            case R.id.save:
                // The keyboard is hidden before save or delete, which may finish the activity or
                // open a dialog.
                Utils.hideKeyboard(getActivity());
                saveVisit();
                return true;
            case R.id.delete_visit:
                Utils.hideKeyboard(getActivity());
                deleteVisit(this.mVisit, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        return inflater.inflate(R.layout.add_visist_fragment, parent, false);
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.presenter != null) {
            this.presenter.clear();
        }
    }

    /**
     * Read from the hosting activity's intent action each time. An action that is neither VIEW nor
     * EDIT means add mode.
     */
    private boolean isViewMode() {
        return "android.intent.action.VIEW".equals(getActivity().getIntent().getAction());
    }

    public boolean isEditMode() {
        return "android.intent.action.EDIT".equals(getActivity().getIntent().getAction());
    }

    /**
     * A null minDate leaves the picker without a lower bound. The end-time picker passes the start
     * time so an end before the start cannot be picked. Times cross the picker boundary in
     * seconds.
     */
    private void pickTime(DateTimePicker.OnTimeSelectedListener listener, Date currentDate, Date minDate) {
        Long minDateInMillis;
        if (minDate != null) {
            minDateInMillis = Long.valueOf(minDate.getTime());
        } else {
            minDateInMillis = null;
        }
        DateTimePicker pickerFragment = DateTimePicker.newInstance(minDateInMillis);
        pickerFragment.setOnTimeSelectedListener(listener);
        pickerFragment.setTime(currentDate.getTime() / 1000);
        DialogUtils.destroyAndShow(getFragmentManager(), pickerFragment);
    }

    /**
     * Replaces the visit container with the user's details and adds the change to the back stack,
     * so Back returns to the visit.
     */
    private void viewUser(User user) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(DefaultContract.User.buildUriForId(user.getId()));
        intent.addCategory(UIUtil.getIntentCategory(getActivity()));
        GpFragment userFragment = new UserDetailsFragment();
        userFragment.setIntent(intent);
        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        tx.replace(R.id.visit_details_container, userFragment, "view_user_fragment");
        tx.addToBackStack("view_user");
        tx.commit();
    }

    /**
     * In view mode a tap opens the assignee's details, or does nothing when the visit is
     * unassigned. In add and edit mode it opens the user picker instead.
     */
    private void performUserAction() {
        if (isViewMode()) {
            User currentUser = this.mVisit.getUser();
            if (currentUser != null) {
                viewUser(currentUser);
                return;
            }
            return;
        }
        selectUser();
    }

    /**
     * Only the end time is compared, so a visit that has started but not yet ended also counts as
     * future.
     */
    private boolean visitIsInFuture(Visit v) {
        return v.getEndTime().after(new Date());
    }

    private boolean isVisitFuture() {
        return visitIsInFuture(this.mVisit);
    }

    /**
     * Requires both start and end before now, so an in-progress visit is neither past nor editable
     * through the past-visit permission.
     */
    private boolean visitIsInPast(Visit v) {
        Date currentTime = new Date();
        return v.getStartTime().before(currentTime) && v.getEndTime().before(currentTime);
    }

    private boolean isVisitPast() {
        return visitIsInPast(this.mVisit);
    }

    private void selectUser() {
        if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAssignVisits()) {
            // -1 is passed as the preselected user id when the visit has no assignee.
            UsersListDialogFragment fragment = UsersListDialogFragment.newInstance(this.mVisit.getUser() != null ? this.mVisit.getUser().getId() : -1, true);
            fragment.setOnUserSelectedListener(this.mUserSelectedListener);
            DialogUtils.destroyAndShow(getFragmentManager(), fragment);
            return;
        }
        GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
    }

    /**
     * Clears the assignee, stores status 5 locally and asks for an immediate background sync.
     */
    private void unAssignUser() {
        if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAssignVisits()) {
            this.mVisit.setSynchStatus(5);
            this.mVisit.setUser(null);
            try {
                GeoopApplication.dbFactory.getVisitsRepository().update(this.mVisit);
                GeoopApplication.instance().requestImmediateBackgroundSync(true);
                Utils.say(R.string.updating_visit);
            } catch (SQLException e) {
                Ln.e((Exception) e);
            } finally {
                // fillData runs even after a failed update, so the screen reflects the in-memory
                // change whether or not it was stored.
                fillData();
            }
        } else {
            GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
        }
    }

    /**
     * Mirrors unAssignUser but assigns the logged user loaded from the database, with the same
     * status 5 and sync request.
     */
    private void assignMe() {
        if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAssignVisits()) {
            long loggedUserId = GeoopSession.getUserId();
            try {
                User loggedUser = (User) GeoopApplication.dbFactory.getUsersRepository().queryForId(loggedUserId);
                this.mVisit.setUser(loggedUser);
                this.mVisit.setSynchStatus(5);
                GeoopApplication.dbFactory.getVisitsRepository().update(this.mVisit);
                GeoopApplication.instance().requestImmediateBackgroundSync(true);
                Utils.say(R.string.updating_visit);
            } catch (SQLException e) {
                Ln.e((Exception) e);
            } finally {
                fillData();
            }
        } else {
            GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.visitUnassignMeButton:
                unAssignUser();
                break;
            case R.id.visitAssignMeButton:
                assignMe();
                break;
            case R.id.description:
                performUserAction();
                break;
            case R.id.start_time_edit:
                // The start picker has no lower bound; the end picker is bounded below by the
                // current start time.
                pickTime(this.startTimePicked, this.mVisit.getStartTime(), null);
                break;
            case R.id.end_time_edit:
                pickTime(this.endTimePicked, this.mVisit.getEndTime(), this.mVisit.getStartTime());
                break;
            default:
                break;
        }
    }

    /**
     * Copies every displayed field from mVisit into the views. Any exception is logged as a
     * warning, which can leave the screen partly updated.
     */
    public void fillData() {
        try {
            String labelString;
            // An empty or null label is displayed as the default new-visit string rather than left
            // blank.
            if (TextUtils.isEmpty(this.mVisit.getLabel())) {
                labelString = getString(R.string.new_visit_default);
            } else {
                labelString = this.mVisit.getLabel();
            }
            this.label.setText(labelString);
            this.details.setText(this.mVisit.getDetails());
            String startTimeString = dateFormatter.format(this.mVisit.getStartTime());
            this.startTimeEdit.setText(startTimeString);
            this.startTimeView.setText(startTimeString);
            String endTimeString = dateFormatter.format(this.mVisit.getEndTime());
            this.endTimeEdit.setText(endTimeString);
            this.endTimeView.setText(endTimeString);
            // In add mode the avatar shows the logged user fetched from the database instead of
            // the visit's assignee.
            if (isViewMode() || isEditMode()) {
                this.avatar.bindUserModel(this.mVisit.getUser());
            } else {
                try {
                    User loggedUser = (User) GeoopApplication.dbFactory.getUsersRepository().queryForId(GeoopSession.getUserId());
                    this.avatar.bindUserModel(loggedUser);
                } catch (SQLException e) {
                    Ln.e((Exception) e);
                }
            }
            String userString = ModelUtils.getUserDisplayName(this.mVisit.getUser());
            this.assignedTo.setText(userString);
            // When the display name equals the assigned-to-other-user string, the name is made
            // non-interactive so the picker and details cannot open.
            if (userString.equalsIgnoreCase(getString(R.string.assigned_other_user))) {
                this.assignedTo.setEnabled(false);
                this.assignedTo.setClickable(false);
            } else {
                this.assignedTo.setEnabled(true);
                this.assignedTo.setClickable(true);
            }
            doAssignMeAndUnassignMeButtonLogic(this.mVisit.getUser());
        } catch (Exception e2) {
            Ln.w(e2);
        }
    }

    /**
     * Only in view mode: an unassigned visit offers "assign me", a visit assigned to the logged
     * user offers "unassign me", and every other case hides both buttons.
     */
    private void doAssignMeAndUnassignMeButtonLogic(User user) {
        if (isViewMode() && user == null) {
            this.assignMeButton.setVisibility(0);
            this.unassignMeButton.setVisibility(8);
        } else if (isViewMode() && User.isUserCurrentLoggedUser(user)) {
            this.assignMeButton.setVisibility(8);
            this.unassignMeButton.setVisibility(0);
        } else {
            this.assignMeButton.setVisibility(8);
            this.unassignMeButton.setVisibility(8);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Text typed into the label and details is copied into mVisit before serializing, so
        // unsaved input survives recreation.
        String labelString = this.label.getText() != null ? this.label.getText().toString() : null;
        this.mVisit.setLabel(labelString);
        String detailsString = this.details.getText() != null ? this.details.getText().toString() : null;
        this.mVisit.setDetails(detailsString);
        outState.putString(VISIT_DATA, DefaultFactory.serialize(this.mVisit));
    }

    public void didSave(Visit object) {
    }

    public int getType() {
        return 1;
    }

    public Class<?> getListeningClass() {
        return Visit.class;
    }

    public long getObjectId() {
        return this.mVisit.getId();
    }

    /**
     * Only the local id is updated; clazz and oldId are ignored. The loader and getObjectId then
     * use the new id.
     */
    public void onObjectChangedId(Class<?> clazz, long oldId, long newId) {
        this.mVisit.setId(newId);
    }

    /**
     * The loader is bound to the id at creation time, which is why restartLoaders is used after
     * the visit changes.
     */
    public Loader<Visit> onCreateLoader(int id, Bundle args) {
        return new VisitLoader(getActivity(), this.mVisit.getId());
    }

    public void onLoadFinished(Loader<Visit> loader, Visit data) {
        // A null result keeps the current visit and leaves the views untouched.
        if (data != null) {
            this.mVisit = data;
            fillData();
        }
    }

    public void onLoaderReset(Loader<Visit> loader) {
    }

    /**
     * The title follows the same three-way mode choice as isViewMode/isEditMode, and the views are
     * refilled on every resume.
     */
    public void onResume() {
        super.onResume();
        if (isViewMode()) {
            getSherlockActivity().getSupportActionBar().setTitle((int) R.string.view_visit_activity_title);
        } else if (isEditMode()) {
            getSherlockActivity().getSupportActionBar().setTitle((int) R.string.edit_visit_activity_title);
        } else {
            getSherlockActivity().getSupportActionBar().setTitle((int) R.string.add_visit_activity_title);
        }
        fillData();
    }

    public void initLoaders() {
        // The same loader id must be used here and in restartLoaders so that a restart replaces
        // this loader rather than adding another.
        getLoaderManager().initLoader(324506182, null, this);
    }

    private void restartLoaders() {
        getLoaderManager().restartLoader(324506182, null, this);
    }

    /**
     * onPrepareForSave writes the label and details into the visit and validates it. Only a valid
     * visit is returned to the caller as RESULT_OK (-1) before the activity finishes.
     */
    public void saveVisit() {
        Intent result = new Intent();
        Visit visit = this.mVisit;
        if (onPrepareForSave(visit)) {
            result.putExtra(VISIT, DefaultFactory.serialize(visit));
            getActivity().setResult(-1, result);
            getActivity().finish();
        }
    }

    /**
     * Two-step delete: with confirm true only the yes/no dialog is shown, and its positive button
     * calls back with confirm false. That second call marks the visit deleted with status 6 and
     * hands it to the presenter.
     */
    private void deleteVisit(Visit visit, boolean confirm) {
        try {
            FragmentActivity activity = getActivity();
            if (confirm) {
                Utils.alertYesNo(activity, 0, (int) R.string.delete_visit, (int) R.string.are_you_sure, new DeleteConfirmListener(visit));
                return;
            }
            Utils.say("Deleting Visit");
            visit.setDeleted(true);
            visit.setSynchStatus(6);
            this.presenter.editVisit(visit, true);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Returns the deleted visit to the caller under VISIT with RESULT_OK and closes the activity.
     */
    public void successDeleteVisit(Visit visit) {
        Intent result = new Intent();
        result.putExtra(VISIT, DefaultFactory.serialize(visit));
        getActivity().setResult(-1, result);
        getActivity().finish();
    }

    public void successAddVisit() {
        // Refreshes the job's visit list through the presenter, then restarts the loader so
        // onLoadFinished repopulates the views.
        this.presenter.refreshList("", this.mVisit.getJob().getId());
        restartLoaders();
    }

    public void successAddUpdateJob(@NonNull String text) {
    }

    public void successUpdateJobOffline(boolean successfully) {
    }

    public void showMessage(@NonNull String title, @Nullable String message) {
    }

    /**
     * Checks run in order: trimmed label, start time, end time, then end not before start. The
     * first failure shows a message and returns false. Equal start and end pass, e.g. 10:00 to
     * 10:00. The label is stored trimmed, while details are stored as typed.
     */
    public boolean onPrepareForSave(Visit data) {
        String labelString = this.label.getText().toString().trim();
        if (TextUtils.isEmpty(labelString)) {
            Utils.say("Please enter a label");
            return false;
        }
        data.setLabel(labelString);
        data.setDetails(this.details.getText().toString());
        if (data.getStartTime() == null) {
            Utils.say("Select a start time.");
            return false;
        } else if (data.getEndTime() == null) {
            Utils.say("Select an end time.");
            return false;
        } else if (!data.getEndTime().before(data.getStartTime())) {
            return true;
        } else {
            Utils.say(getString(R.string.date_time_end_error));
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        handleVisitEdit(requestCode, resultCode, result);
    }

    /**
     * Opens a separate EDIT activity carrying the serialized visit. Request code 5 is what
     * handleVisitEdit matches when the result comes back.
     */
    private void editVisit(Visit visit) {
        Intent intent = new Intent("android.intent.action.EDIT");
        intent.setData(DefaultContract.Visit.buildVisitIdUri(visit.getId()));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(VISIT_DATA, DefaultFactory.serialize(visit));
        startActivityForResult(intent, 5);
    }

    private void handleVisitEdit(int requestCode, int resultCode, Intent result) {
        // Only a RESULT_OK (-1) reply to request 5 is processed; cancelled or unrelated results
        // are ignored.
        if (requestCode == 5 && resultCode == -1) {
            try {
                this.mVisit = (Visit) DefaultFactory.deserialize(result.getStringExtra("visit"), Visit.class);
                if (this.mVisit != null) {
                    // A status of 2 is kept; any other status is overwritten with requestCode,
                    // which is always 5 here. The edited visit is then sent through the presenter
                    // with the delete flag false.
                    if (this.mVisit.getSynchStatus() != 2) {
                        this.mVisit.setSynchStatus(requestCode);
                    }
                    this.presenter.editVisit(this.mVisit, false);
                }
            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }
}
