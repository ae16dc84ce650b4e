/*
 * Shows one job's details in a swipe-to-refresh sheet: title, reference, order number, priority,
 * client and billing client, address, expandable description, status and the list of visits.
 * setJob stores the job in mJob and fillData binds it to the injected views, while bindVisits
 * inflates one row per non-deleted visit and starts a once-a-second UpdateTimer for visits that
 * carry the user's own timer note. Clicks all go through onClick, which dispatches on the view id
 * to maps, navigation, clipboard, client screens, visit screens, timers and the visits API.
 * Refreshes and status changes go through a JobDetailsPresenter created in onViewCreated, which
 * answers through the successRefresh, failedRefresh, successUploadJob and failedUploadJob
 * callbacks; these save locally and ask the parent JobDetailsWorkerFragment to restart its
 * loaders.
 */
package com.jalvatra.geoopmobee.jobs.details;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.CreateModifyJobLocalCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.job_status.JobStatusDialog;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerFragment;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.notes.EditTimerActivity;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class JobDetailsFragment extends RoboSherlockFragment implements View.OnClickListener, JobStatusDialog.OnStatusSelectedListener,
        JobDetailsContract.JobDetailsViewContract,
        SwipeRefreshLayout.OnRefreshListener {

    @InjectView(R.id.add_visit)
    private View addVisit;

    @InjectView(R.id.job_sheet)
    private View jobSheet;

    @InjectView(R.id.title)
    private TextView title;

    /**
     * The client name view is injected from R.id.start_time, which is why onClick opens the client
     * under the start_time case.
     */
    @InjectView(R.id.start_time)
    private TextView client;

    @InjectView(R.id.billing_client)
    private TextView billingClient;

    @InjectView(R.id.billing_client_container)
    private View billingClientContainer;

    @InjectView(R.id.visit_label)
    private TextView address;

    @InjectView(R.id.description)
    private TextView description;

    /**
     * Gets the same description text as the visible description view and is used only to count
     * lines, so the "more" button can be decided whatever the visible view's line limit is.
     */
    @InjectView(R.id.descriptionmeasurement)
    private TextView descriptionMeasurementView;

    @InjectView(R.id.visits_container)
    private LinearLayout visitsContainer;

    @InjectView(R.id.current_status)
    private TextView currentStatus;

    @InjectView(R.id.empty)
    private View empty;

    @InjectView(R.id.more)
    private View more;

    @InjectView(R.id.map)
    private View map;

    @InjectView(R.id.copy_address)
    private View copyAddress;

    @InjectView(R.id.directions)
    private View directions;

    @InjectView(R.id.current_status_container)
    private View mSetStatus;

    @InjectView(R.id.statusImage)
    private ImageView statusImage;

    @InjectView(R.id.parentScrollViewList)
    private SwipeRefreshLayout mParentScrollView;


    @InjectView(R.id.priorityTextField)
    private TextView priorityTextField;

    @InjectView(R.id.priorityLayoutView)
    private View priorityLayoutView;

    @InjectView(R.id.orderNumberTextField)
    private TextView orderNumberTextField;

    @InjectView(R.id.orderNumberLayoutView)
    private View orderNumberLayoutView;

    @InjectView(R.id.referenceTextField)
    private TextView referenceTextField;


    @InjectView(R.id.referenceLayoutView)
    private View referenceLayoutView;

    @InjectView(R.id.all_visits)
    private TextView allVisits;

    @InjectView(R.id.search_progress)
    private View searchProgress;

    /**
     * The job currently shown; set by setJob and read by every click handler, so most actions
     * assume a job has been set.
     */
    private Job mJob;
    private JobStatusDialog mStatusDialog;
    private int mAssignedTextColor;
    private int mUnassignedTextColor;
    /**
     * Tracks whether the description is shown in full or cut to three lines; flipped only by the
     * "more" click.
     */
    private boolean isDescriptionExpanded = false;
    /**
     * Runs the per-visit UpdateTimer tasks; replaced with a fresh Timer on each rebind because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer mTimer = new Timer();
    /**
     * Created in onViewCreated, so refreshJob and saveJob depend on the view having been created
     * first.
     */
    private JobDetailsContract.JobDetailsPresenterContract presenter = null;


    /**
     * Holds the sub-views of one visit row; bindVisit finds it again through the row's default
     * tag.
     */
    public static class VisitViewHolder {
        private TextView label;

        private TextView description;

        private TextView duration;

        private TextView dates;

        private TextView assignee;

        private TextView syncStatus;

        private AvatarImageView avatar;

        private TextView timer;

        public VisitViewHolder(View view) {
            // Storing the holder as the view's tag is what bindVisit reads with getTag(), so a
            // holder must be created before a row is bound.
            view.setTag(this);
            label = (TextView) view.findViewById(R.id.label);
            description = (TextView) view.findViewById(R.id.description);
            duration = (TextView) view.findViewById(R.id.duration);
            dates = (TextView) view.findViewById(R.id.dates);
            assignee = (TextView) view.findViewById(R.id.assignee);
            syncStatus = (TextView) view.findViewById(R.id.synch_status);
            avatar = (AvatarImageView) view.findViewById(R.id.avatar);
            timer = (TextView) view.findViewById(R.id.timer);
        }
    }

    /**
     * Fills one visit row and makes it clickable; the visit is kept under the R.id.visit tag and
     * the row id is set to R.id.visit_view so onClick routes the click to viewVisit with that
     * visit.
     */
    private void bindVisit(Visit visit, View view) {
        view.setTag(R.id.visit, visit);
        view.setId(R.id.visit_view);
        view.setOnClickListener(this);
        VisitViewHolder holder = (VisitViewHolder) view.getTag();
        holder.dates.setText(ViewUtils.getVisitSpannedDates(visit.getStartTime(), visit.getEndTime()));
        holder.duration.setText(ViewUtils.getVisitSpannedDuration(visit.getStartTime(), visit.getEndTime()));
        holder.description.setText(visit.getDetails());
        holder.label.setText(visit.getLabel());
        User assignee = visit.getUser();
        String asssignedText = ModelUtils.getUserDisplayNameWithPrefixForFullNameWhenAvailable(assignee, "ASSIGNED: ");
        holder.assignee.setText(asssignedText);
        // The display-name helper's result is compared with the literal "UNASSIGNED" to choose the
        // unassigned colour; any other text gets the assigned colour.
        holder.assignee.setTextColor(asssignedText.equals("UNASSIGNED") ? mUnassignedTextColor : mAssignedTextColor);
        holder.avatar.bindUserModel(assignee);

        // Any non-zero sync status shows the in-transit label; zero hides it.
        holder.syncStatus.setVisibility(visit.getSynchStatus() != 0 ? View.VISIBLE : View.GONE);
        holder.syncStatus.setText(ServiceManager.inTransitString(visit));


        // A live clock is shown only when the visit belongs to the logged-in user and has a timer
        // note; the note's start time, in seconds, seeds the UpdateTimer, which ticks at once and
        // then every 1000 ms.
        if (visitHasMyTimer(visit)) {
            holder.timer.setVisibility(View.VISIBLE);
            final Note note = getTimerForVisit(visit);
            if (note != null) {
                final UpdateTimer updateTimer = new UpdateTimer(holder.timer, note.getStartTime());
                mTimer.schedule(updateTimer, 0, 1000);
            }

        } else {
            holder.timer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the visit's timer note in the local notes repository by the id from getTimerId;
     * returns null when the query throws SQLException.
     */
    private Note getTimerForVisit(Visit visit) {
        final long timerId = getTimerId(visit);
        Note note = null;
        try {
            note = GeoopApplication.dbFactory.getNotesRepository().queryForId(timerId);
        } catch (SQLException e) {
            Ln.e(e);
        }
        return note;
    }

    /**
     * Rebuilds all visit rows from mJob; returns early when the fragment is detached because the
     * inflater needs the activity.
     */
    private void bindVisits() {
        if (getActivity() == null) return;
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        visitsContainer.removeAllViews();
        // Cancelling first stops the tick tasks of the rows about to be removed, then a new Timer
        // is made so new rows can schedule theirs.
        mTimer.cancel();
        mTimer = new Timer();
        final Collection<Visit> visits = mJob.getVisits();
        if (visits != null) {
            for (Visit visit : visits) {
                // Deleted visits get no row but still count towards the loaded-visit total that
                // fillData compares with the metadata count.
                if (visit.isDeleted()) continue;
                View visitView = inflater.inflate(R.layout.job_details_visit, visitsContainer, false);
                if (visitView != null) {
                    new VisitViewHolder(visitView);
                    bindVisit(visit, visitView);
                    visitsContainer.addView(visitView);
                }
            }
        }
    }

    /**
     * The cast assumes this fragment is nested inside a JobDetailsWorkerFragment; callers other
     * than restartLoaders use the result without a null check.
     */
    private JobDetailsWorkerFragment getJobDetailsWorkerFragment() {
        return (JobDetailsWorkerFragment) getParentFragment();
    }

    public static JobDetailsFragment newInstance() {
        return new JobDetailsFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.job_details_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The injected views are used only after super.onViewCreated, so all view wiring comes
        // after it.
        super.onViewCreated(view, savedInstanceState);
        mParentScrollView.setOnRefreshListener(this);
        presenter = new JobDetailsPresenter(this);
        mAssignedTextColor = getActivity().getResources().getColor(R.color.gp_light_blue);
        mUnassignedTextColor = getActivity().getResources().getColor(R.color.cta_dark_green);
        // The empty placeholder is shown and the sheet hidden until fillData receives a job.
        empty.setVisibility(View.VISIBLE);
        jobSheet.setVisibility(View.GONE);
        more.setOnClickListener(this);
        client.setOnClickListener(this);
        billingClient.setOnClickListener(this);
        directions.setOnClickListener(this);
        map.setOnClickListener(this);
        copyAddress.setOnClickListener(this);
        mSetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatus(v);
            }
        });


        addVisit.setOnClickListener(this);
        allVisits.setOnClickListener(this);
        searchProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops tasks that would otherwise keep posting text to destroyed
        // views every second.
        mTimer.cancel();
        if (this.presenter != null) {
            presenter.clear();
        }
    }

    /**
     * Keeps the job for later clicks and immediately binds it to the views.
     */
    public void setJob(Job job) {
        mJob = job;

        fillData(job);
    }

    private void restartLoaders() {

        if (getJobDetailsWorkerFragment() != null) {
            getJobDetailsWorkerFragment().restartLoaders();
        }

    }


    /**
     * Sends the job to the presenter; its outcome comes back through successUploadJob or
     * failedUploadJob.
     */
    private void saveJob(Job job) {
        if (this.presenter != null) {
            presenter.updateJob(job);

        }

    }

    /**
     * Writes the job to local storage through a local command rather than the presenter.
     */
    private void saveJobLocally(Job job) {
        CreateModifyJobLocalCommandAction command = new CreateModifyJobLocalCommandAction(job);
        command.dispatchAction();
    }

    /**
     * Binds a job to the sheet, or with null shows the empty placeholder instead; the parameter
     * shadows the mJob field, while bindVisits reads the field.
     */
    public void fillData(Job mJob) {

        if (mJob != null) {
            empty.setVisibility(View.GONE);
            jobSheet.setVisibility(View.VISIBLE);
            title.setText(mJob.getTitle());
            final String reference = mJob.getJobReference();
            // Reference and order number rows hide for null or empty text, while the priority row
            // hides only for null, so an empty priority still shows its row.
            final boolean haveReference = !TextUtils.isEmpty(reference);
            referenceLayoutView.setVisibility(haveReference ? View.VISIBLE : View.GONE);
            referenceTextField.setText(reference);

            final String orderNumber = mJob.getJobNumber();
            final boolean haveOrderNumber = !TextUtils.isEmpty(orderNumber);
            orderNumberLayoutView.setVisibility(haveOrderNumber ? View.VISIBLE : View.GONE);
            orderNumberTextField.setText(orderNumber);

            final String priority = mJob.getPriorityValue();
            final boolean havePriority = priority != null;
            priorityLayoutView.setVisibility(havePriority ? View.VISIBLE : View.GONE);
            priorityTextField.setText(priority);

            final Client client = mJob.getClient();
            this.client.setText(ModelUtils.getClientDisplayNameAndCompany(client));

            final Client billingClient = mJob.getBillingClient();
            if (billingClient != null) {
                this.billingClient.setText(ModelUtils.getClientDisplayNameAndCompany(billingClient));
            }
            billingClientContainer.setVisibility(billingClient != null ? View.VISIBLE : View.GONE);
            this.address.setText(ModelUtils.getJobDisplayAddress(mJob));
            this.description.setText(mJob.getDescription());
            this.descriptionMeasurementView.setText(mJob.getDescription());
            // Posting with a 1 ms delay lets the measurement view lay out the new text before
            // getLineCount is read; more than three lines shows the "more" button with the expand
            // icon.
            this.descriptionMeasurementView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int lines = descriptionMeasurementView.getLineCount();
                    if (lines > 3) {
                        more.setVisibility(View.VISIBLE);
                        more.setBackgroundResource(R.drawable.ic_action_expand);
                    } else {
                        more.setVisibility(View.GONE);
                    }
                }
            }, 1);
            // Visits are bound and shown only when the logged-in user can both edit job details
            // and access visits.
            if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditJobDetails() && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessVisits()) {
                bindVisits();
                visitsContainer.setVisibility(View.VISIBLE);
            } else {
                visitsContainer.setVisibility(View.GONE);
            }

            Status status = mJob.getStatus();
            if (status != null) {

                currentStatus.setText(status.getLabel());
                statusImage.setImageResource(ModelUtils.getStatusIconForJobStatus(status.getType()));
            }
            Collection<Visit> visits = mJob.getVisits();
            JobMetadata metadata = mJob.getMetadata();
            // The "all visits" link appears when the server reports more visits than were loaded;
            // e.g. metadata count 10 with 3 loaded visits shows it, while null metadata gives a
            // count of 0 and hides it.
            long count = metadata != null ? metadata.getVisitsCount() : 0;
            long visitsCount = visits != null ? visits.size() : 0;
            allVisits.setVisibility(visitsCount < count ? View.VISIBLE : View.GONE);
        } else {
            empty.setVisibility(View.VISIBLE);
            jobSheet.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the client screen through an ACTION_VIEW intent on the client content URI, with the
     * category chosen by UIUtil for the current activity.
     */
    private void showCustomerDetails(long customerId) {
        final Intent viewClient = new Intent(Intent.ACTION_VIEW);
        viewClient.addCategory(UIUtil.getIntentCategory(getActivity()));
        viewClient.setData(DefaultContract.Client.buildUriForId(customerId));
        getActivity().startActivity(viewClient);
    }

    /**
     * Opens the map screen for this job, passing its id under "jobid", only when the stored
     * coordinates are valid; any exception is logged and nothing opens.
     */
    private void showMap() {
        try {
            boolean valid = Utils.isLocationValid(mJob.getLatitude(), mJob.getLongitude());
            if (valid) {
                Intent intent = new Intent(getActivity(), GPMapActivity.class);
                intent.putExtra("jobid", mJob.getId());
                startActivity(intent);
            }
        } catch (Exception e) {
            Ln.e(e);
        }

    }

    @Override
    public void onClick(View view) {
        // A view that carries an AlertDialog under R.id.alert_dialog dismisses that dialog before
        // its action runs.
        AlertDialog tag = (AlertDialog) view.getTag(R.id.alert_dialog);
        if (tag != null) {
            tag.dismiss();
        }
        switch (view.getId()) {
            case R.id.copy_address: {
                ClipboardManager dialog = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                dialog.setPrimaryClip(ClipData.newPlainText("text label", ModelUtils.getJobDisplayAddress(mJob)));
                Utils.say(R.string.address_copied);
                break;

            }
            case R.id.map: {
                showMap();
                break;
            }
            case R.id.directions: {
                if (mJob != null) {
                    // Geocoding runs on a new thread because Geocoder may block on a network
                    // lookup; only the first match is used and its coordinates are cast to float.
                    new Thread(() -> {
                        String jobAddress = ModelUtils.getJobDisplayAddress(mJob);
                        final Geocoder geocoder = new Geocoder(GeoopApplication.instance(), Locale.getDefault());
                        try {
                            final List<Address> addresses = geocoder.getFromLocationName(jobAddress, 1);
                            if (addresses.size() > 0) {

                                final Address resolvedLocation = addresses.get(0);
                                final float latitude = (float) resolvedLocation.getLatitude();
                                final float longitude = (float) resolvedLocation.getLongitude();
                                if (Utils.areCoordinatesOk(latitude, longitude)) {
                                    // navigateTo takes longitude before latitude here and in the
                                    // fallback below.
                                    Utils.navigateTo(getActivity(), longitude, latitude);
                                }
                            } else {
                                // When the address finds no match, the job's stored coordinates
                                // are used instead, and only if they pass areCoordinatesOk.
                                final float lat = mJob.getLatitude();
                                final float lng = mJob.getLongitude();
                                if (Utils.areCoordinatesOk(lat, lng)) {
                                    Utils.navigateTo(getActivity(), lng, lat);
                                }
                            }
                        } catch (IOException e) {
                            // On a geocoder I/O failure navigation is started with the address
                            // text itself.
                            Utils.navigateTo(getActivity(), ModelUtils.getJobDisplayAddress(mJob));
                            e.printStackTrace();
                        }
                    }).start();

                } else {
                    // Without a job this behaves like the "all visits" action
                    loadAllVisits();
                }
                break;
            }
            case R.id.more: {
                // Toggles between a three-line description with the expand icon and an unlimited
                // one with the collapse icon.
                if (isDescriptionExpanded) {
                    description.setMaxLines(3);
                    more.setBackgroundResource(R.drawable.ic_action_expand);
                    isDescriptionExpanded = false;
                } else {
                    description.setMaxLines(Integer.MAX_VALUE);
                    more.setBackgroundResource(R.drawable.ic_action_collapse);
                    isDescriptionExpanded = true;
                }
                break;
            }
            case R.id.start_time: {
                final Client jobClient = mJob.getClient();
                if (jobClient != null) {
                    showCustomerDetails(jobClient.getId());
                }
                break;
            }
            case R.id.billing_client: {
                final Client client = mJob.getBillingClient();
                if (client != null) {
                    showCustomerDetails(client.getId());
                }
                break;
            }
            case R.id.visit_view: {
                viewVisit((Visit) view.getTag(R.id.visit));
                break;
            }

            case R.id.add_visit: {
                // Adding a visit needs three permissions: edit job details, access visits and
                // assign visits; otherwise a failure notification is shown.
                if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditJobDetails() && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessVisits() && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAssignVisits()) {
                    addVisit();
                } else {
                    GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
                }
                break;
            }

            case R.id.all_visits: {
                loadAllVisits();
                break;
            }

            // The timer cases read the visit from the same R.id.visit tag that bindVisit sets on
            // visit rows.
            case R.id.start_timer: {
                startTimer(((Visit) view.getTag(R.id.visit)));
                break;
            }
            case R.id.stop_timer: {
                stopTimer(((Visit) view.getTag(R.id.visit)));
                break;
            }
        }
    }

    /**
     * Starts an ACTION_INSERT on the visit URI built for id 0 with request code 2; it is started
     * from the activity, so the result reaches the activity, not this fragment.
     */
    public void addVisit() {

        final Intent addVisit = new Intent(Intent.ACTION_INSERT);
        addVisit.setData(DefaultContract.Visit.buildVisitIdUri(0L));
        addVisit.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().startActivityForResult(addVisit, 2);

    }

    /**
     * Asks the visits endpoint for every visit whose job matches this job, with the default visit
     * fields, and hands the response to the local database factory to store.
     */
    private void loadAllVisits() {
        // The link is hidden and the progress shown while the request runs; both callbacks hide
        // the progress again, but the link is left hidden.
        searchProgress.setVisibility(View.VISIBLE);
        allVisits.setVisibility(View.GONE);

        final HashMap<String, String> query = new HashMap<String, String>();
        query.put("where", "job = " + mJob.getId());
        query.put("fields", VisitRequest.getDefaultFields());

        try {
            GeoopSession.getApiService().getVisitsEndpoint().getAll(query, new Callback<EndpointResponse<Visit>>() {
                @Override
                public void success(EndpointResponse<Visit> endpointResponse, Response response) {
                    searchProgress.setVisibility(View.GONE);
                    GeoopApplication.dbFactory.handleApiResponse(endpointResponse, null);
                }

                @Override
                public void failure(RetrofitError error) {
                    searchProgress.setVisibility(View.GONE);
                    GeoopApplication.dbFactory.handleRetrofitError(error);
                }
            });
        } catch (Throwable e) {
            Ln.e(e);
        }
    }

    /**
     * Opens the visit screen on the visit's URI, with both the visit and the current job
     * serialized into extras.
     */
    private void viewVisit(Visit visit) {
        final Intent viewJob = new Intent(Intent.ACTION_VIEW);
        viewJob.setData(DefaultContract.Visit.buildVisitIdUri(visit.getId()));
        viewJob.addCategory(Intent.CATEGORY_DEFAULT);
        viewJob.putExtra("visit_data", DefaultFactory.serialize(visit));
        viewJob.putExtra("job_data", DefaultFactory.serialize(mJob));
        getActivity().startActivity(viewJob);
    }

    /**
     * True only when the visit is assigned to the logged-in user and at least one of its notes has
     * type "timer".
     */
    private boolean visitHasMyTimer(Visit visit) {
        final long myUserId = GeoopSession.getUserId();
        final User visitUser = visit.getUser();
        final boolean me = visitUser != null && visitUser.getId() == myUserId;
        if (!me) {
            return false;
        }
        final Collection<Note> visitNotes = visit.getNotes();
        if (visitNotes != null) {
            for (Note visitNote : visitNotes) {
                final String noteType = visitNote.getNoteType();
                if ("timer".equals(noteType)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first note of type "timer", skipping null notes, or -1 when there are
     * no notes or no timer note.
     */
    private long getTimerId(Visit visit) {
        long timerId = -1;
        Collection<Note> notes = visit.getNotes();
        if (notes == null || notes.size() == 0) return timerId;
        for (Note note : notes) {
            if (note == null) continue;
            String noteType = note.getNoteType();
            if ("timer".equals(noteType)) {
                timerId = note.getId();
                break;
            }
        }
        return timerId;
    }

    /**
     * Repeating task that writes the elapsed time since a timer start into a TextView, as hours
     * and two-digit minutes.
     */
    public static class UpdateTimer extends TimerTask {
        private TextView mCounter;
        private Calendar mTimerStart = Calendar.getInstance();
        private final StringBuilder mBuilder;
        private final Time mNow;
        private boolean mColonVisible;

        public UpdateTimer(TextView counter, long startTime) {
            // The start time is given in seconds, as startTimer stores it, and is turned into
            // milliseconds here.
            mTimerStart.setTimeInMillis(startTime * 1000);
            mCounter = counter;
            mBuilder = new StringBuilder();
            mNow = new Time();
            mCounter.setText(getTimeSpanString());

        }

        public String getTimeSpanString() {
            mNow.setToNow();
            // The flag starts false, so the first string, made in the constructor, shows the colon
            // and each later tick alternates between ":" and a space.
            mColonVisible = !mColonVisible; //Oscillates the colon to have a nicer effect
            long diffTime = mNow.toMillis(true) - mTimerStart.getTimeInMillis();
            // For example 5,400,000 ms elapsed gives 90 minutes, so minutes = 30 and hours = 1,
            // shown as "1:30" or "1 30"; hours wrap at 24, so 25 hours shows as 1.
            final int minutes = (int) ((diffTime / (1000 * 60)) % 60);
            final int hours = (int) ((diffTime / (1000 * 60 * 60)) % 24);
            // The builder is cleared and reused on every tick instead of allocating a new one.
            mBuilder.replace(0, mBuilder.length(), "");
            if (!mColonVisible) {
                mBuilder.append(hours).append(" ").append(String.format("%02d", minutes));
            } else {
                mBuilder.append(hours).append(":").append(String.format("%02d", minutes));
            }
            return mBuilder.toString();
        }

        @Override
        public void run() {
            //Must do this in the ui thread
            mCounter.post(new Runnable() {
                @Override
                public void run() {
                    mCounter.setText(getTimeSpanString());
                }
            });
        }
    }


    /**
     * Creates a timer note for the job, linked to the visit when one is given, with the user's id,
     * start time in seconds and sync status 2, and saves it through a local note command.
     */
    private void startTimer(Visit associatedVisit) {
        if (mJob == null) {
            Ln.e("Why is mJob invalid at this point?");
            return;
        }
        Note note = new Note();
        if (associatedVisit != null) {
            note.setVisit(new Visit(associatedVisit.getId()));
        }
        note.setJob(mJob.getId());
        note.setNoteType(Note.NoteType.TIMER.toString());
        note.setStartTime(new Date().getTime() / 1000);
        note.setDescription("Job timer");
        note.setUser(GeoopSession.getUserId());
        note.setSynchStatus(2);
        CreateModifyNoteLocalCommand action = new CreateModifyNoteLocalCommand(note, 1);
        action.dispatchAction();
        Utils.say("Starting Timer");
    }

    /**
     * Finds the visit's timer note in the local repository and opens EditTimerActivity with it; a
     * query failure is sent to the bug tracker and the screen is not opened.
     */
    private void stopTimer(Visit associatedVisit) {
        final Intent editTimer = new Intent(getActivity(), EditTimerActivity.class);
        final long _timerId = getTimerId(associatedVisit);
        Note timer = null;
        try {
            timer = GeoopApplication.dbFactory.getNotesRepository().queryForId(_timerId);
            // The timer is handed to EditTimerActivity serialized under "note_data", where it reads it.
            editTimer.putExtra("note_data", DefaultFactory.serialize(timer));
            getActivity().startActivity(editTimer);
        } catch (SQLException e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }

    }

    /**
     * Called by JobStatusDialog: the new status is shown at once through fillData and then the job
     * is sent for upload.
     */
    @Override
    public void onStatusSelected(Status status) {
        mJob.setStatus(status);
        fillData(mJob);
        updateJob(mJob);
    }

    private void updateJob(Job job) {
        try {
            // A job whose sync status is 0 is set to 5 before saving; any other sync status is
            // left unchanged.
            if (job.getSynchStatus() == 0) {
                job.setSynchStatus(5);
            }
            saveJob(job);
        } catch (Exception e) {
            Ln.e(e);
        }

    }

    /**
     * Removes any fragment already added under the "dialog" tag when no dialog is held, then
     * builds a new JobStatusDialog for the job's current status id, or -1 when there is no job or
     * status, with this fragment as listener.
     */
    public JobStatusDialog getStatusDialog() {
        Log.e("getStatusDialog", "getStatusDialog");
        if (mStatusDialog == null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(prev);
                ft.commit();
            }
            if (prev instanceof JobStatusDialog) {
                Log.e("getStatusDialog", "if");
                mStatusDialog = (JobStatusDialog) prev;
            }
        }
        long statusId = mJob != null && mJob.getStatus() != null ? mJob.getStatus().getId() : -1;
        mStatusDialog = JobStatusDialog.newInstance(statusId);

        mStatusDialog.setOnStatusSelectedListener(this);
        return mStatusDialog;
    }

    /**
     * Opening the status picker needs permission to edit job details and to access job tabs; the
     * dialog is added under the "dialog" tag that getStatusDialog clears.
     */
    public void setStatus(View v) {
        if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditJobDetails() && GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessJobTabs()) {
            JobStatusDialog d = getStatusDialog();
            getActivity().getSupportFragmentManager().beginTransaction().add(d, "dialog").commit();
        } else {
            GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
        }
    }

    @Override
    public void onRefresh() {
        refreshJob();

    }

    /**
     * Asks the presenter to reload the job by id; nothing happens when no job is set, and the
     * result arrives in successRefresh or failedRefresh.
     */
    public void refreshJob() {

        if (mJob != null) {
            presenter.refreshList("", mJob.getId());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The message parameter is not shown; the parent gets a fixed charges-sync error text and the
     * notification is built from arg1.
     */
    @Override
    public void showMessage(String message, @Nullable String arg1) {

        getJobDetailsWorkerFragment().errorChargesPullToRefreshMessage("Error in syncing Charges");
        GopNotificationManager.displayNotification(InfoNotificationUtils.apiNotificationError(arg1, null));
    }

    @Override
    public void successRefresh(@NonNull Job job) {
        setJob(job);
        saveJobLocally(job);
        getJobDetailsWorkerFragment().refreshChargesAndNotes();
        restartLoaders();
        mParentScrollView.setRefreshing(false);
    }

    @Override
    public void failedRefresh() {
        mParentScrollView.setRefreshing(false);
        restartLoaders();
    }

    @Override
    public void successUploadJob(@NonNull Job job) {
        saveJobLocally(mJob);
    }

    @Override
    public void failedUploadJob() {
        restartLoaders();
    }
}
