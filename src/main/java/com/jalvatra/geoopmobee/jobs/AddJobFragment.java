/*
 * Lets the user fill in or edit a job that is held by the host activity, which must implement
 * IJobUpdater and owns the Job these methods read and write. fillData copies the job into the
 * form. Tapping the client, billing client, priority or status view opens a picker whose callback
 * writes straight into the job and refreshes the label. A statuses loader, restarted whenever
 * status content changes while the fragment is resumed, supplies a default status only when the
 * job has none. On pause and on save, updateJobModel copies the typed fields back into the job;
 * saveJob then validates it, serialises it into a view intent and finishes the activity.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.StatusesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Address;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.customers.CustomersListDialogFragment;
import com.jalvatra.geoopmobee.dialogs.job_status.JobStatusDialog;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Serves as its own customer-picker, status-picker and loader callback, so every dialog and the
 * statuses loader reports back into this instance.
 */
public class AddJobFragment extends GpFragment implements
        CustomersListDialogFragment.OnCustomerSelectedListener,
        JobStatusDialog.OnStatusSelectedListener,
        LoaderManager.LoaderCallbacks<List<Status>> {

    @InjectView(R.id.job_title)
    private EditText jobTitle;

    /**
     * Hidden by fillData when the parent's mode is 0 and shown for any other mode.
     */
    @InjectView(R.id.schedule_container)
    private View client_details_container;

    @InjectView(R.id.description)
    private EditText description;

    @InjectView(R.id.reference)
    private EditText reference;

    @InjectView(R.id.priorityLabel)
    private TextView priorityLabel;

    @InjectView(R.id.order)
    private EditText order;

    @InjectView(R.id.visit_label)
    private TextView address;

    @InjectView(R.id.suburb)
    private TextView suburb;

    @InjectView(R.id.city)
    private TextView city;

    @InjectView(R.id.postcode)
    private TextView postcode;

    @InjectView(R.id.state)
    private TextView state;

    /**
     * Tap target for choosing the billing client; it shows the client's name in black, or a gray
     * placeholder when none is set.
     */
    @InjectView(R.id.end_time)
    private TextView billingClient;

    /**
     * Tap target for choosing the job's client, shown in black once one is set and in gray as a
     * placeholder.
     */
    @InjectView(R.id.start_time)
    private TextView client;

    /**
     * Tap target for the status picker; it shows the current status label with its type icon.
     */
    @InjectView(R.id.visit_details)
    private TextView status;

    /**
     * Marker shown while the job has no client with a positive id, and hidden once one is chosen.
     */
    @InjectView(R.id.schedule_mandatory)
    private View client_mandatory;

    /**
     * Marker that fillData hides when the job title is non-empty.
     */
    @InjectView(R.id.job_title_mandatory)
    private View jobTitleMandatory;

    /**
     * Created lazily by getStatusDialog and reused on later taps.
     */
    private JobStatusDialog mStatusDialog;
    private boolean mShowingUsers;
    /**
     * Set to true when the customer picker opens and back to false when a customer is picked;
     * saved with the instance state.
     */
    private boolean mShowingClients;
    private Dialog mPriorityDialog;
    /**
     * Tells onCustomerSelected whether the picked customer becomes the job's client (true) or its
     * billing client (false). It is saved across recreation so a picker still open afterwards
     * fills the right field.
     */
    private boolean mSetClient;
    /**
     * Set in onAttach only when the activity implements IJobUpdater; getJob, fillData, saveJob and
     * updateJobModel call through it directly, so the host must implement the interface.
     */
    private IJobUpdater mParent;
    /**
     * Kept so that repeated taps reuse a single customer picker; it is recovered by tag after
     * recreation.
     */
    private CustomersListDialogFragment mCustomersListFragment;
    /**
     * Posts its callbacks to the main looper, so restartLoaders runs on the UI thread. It is
     * registered in onResume and unregistered in onPause.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoaders();
        }
    };

    /**
     * Returns false without any message when there is no job. Otherwise it collects the names of
     * missing required fields and shows them in one message. Example: with title and client
     * missing, the message is "Please complete the following required fields: title, client".
     */
    private boolean checkData(){
        Job job = getJob();
        boolean success = false;
        if(job != null){
            ArrayList<String> errors = new ArrayList<String>();

            if(!Utils.validateValue(job.getTitle())) {
                errors.add("title");
            }

            if(!Utils.validateValue(job.getClient())){
                errors.add("client");
            }

            if(!Utils.validateValue(job.getStatus())){
                errors.add("status");
            }

            Address address = job.getAddress();

            if(address == null || TextUtils.isEmpty(address.getLine1())){
                // Unlike the other entries, the address entry takes its label from a string
                // resource.
                errors.add(GeoopApplication.instance().getString(R.string.add_job_address));
            }

            int errorNum = errors.size();
            success = true;
            if(errorNum != 0){
                success = false;
            }else{
                success = true;
            }

            if(!success){
                String errorString = "Please complete the following required field";
                // Adds the plural "s" only when more than one field is missing.
                errorString += (errorNum > 1) ? "s": "";
                errorString += ": ";
                for(int i = 0; i < errorNum; i++){
                    errorString += errors.get(i);
                    // Puts a comma between entries but none after the last one.
                    errorString += (i < errorNum-1) ? ", ":"";
                }
                Utils.showValidationErrorMessage(errorString, getActivity());
            }
        }
        return success;
    }

    /**
     * Loads the client from the local repository. If the query throws, it logs a warning and
     * returns a new Client built from the id alone.
     */
    private Client findClientWithId(long id){
        Client client = null;
        try {
            client = (Client) GeoopApplication.dbFactory.getClientsRepository().queryForId(id);
        } catch (Exception e) {
            client = new Client(id);
            Ln.w(e);
        }
        return client;
    }

    /**
     * Same lookup as findClientWithId but for statuses, falling back to a Status built from the id
     * alone when the query throws.
     */
    private Status findStatusWithId(long id){
        Status status = null;
        try {
            status = (Status) GeoopApplication.dbFactory.getStatusesRepository().queryForId(id);
        } catch (Exception e) {
            status = new Status(id);
            Ln.w(e);
        }
        return status;
    }

    // Picks the status of type "2" with the lowest id.
    private Status getDefaultStatus(List<Status> statuses){
        ArrayList<Status> notDoneStatus = new ArrayList<Status>();
        for(Status s: statuses){
            // Requires a non-null type on every status, since equals is called on it.
            if(s.getType().equals("2")){
                notDoneStatus.add(s);
            }
        }

        // The value -1 means no candidate has been seen yet, so the method returns null when no
        // status has that type. Example: matching ids 7, 3 and 9 leave the status with id 3.
        long min = -1;
        Status defaultStatus = null;
        for(Status s : notDoneStatus){
            if(min == -1 || (s.getId() < min)){
                min = s.getId();
                defaultStatus = s;
            }
        }

        return defaultStatus;
    }

    /**
     * True only when the host activity's intent action is ACTION_EDIT; it needs the fragment to be
     * attached so that getActivity is non-null.
     */
    private boolean isEditMode(){
        Activity a = getActivity();
        boolean editMode = false;
        Intent i = a.getIntent();

        String action = i.getAction();
        if(Intent.ACTION_EDIT.equals(action)){
            editMode = true;
        }
        return editMode;
    }

    /**
     * Uses the same loader id as initLoaders, so it replaces the current statuses load and
     * onLoadFinished runs again with fresh data.
     */
    private void restartLoaders(){
        getLoaderManager().restartLoader(305210161, null,
                    this);
    }

    /**
     * The argument picks the target field. The picker instance is taken from the field, then
     * looked up by tag, then created new. The listener is set each time so a picker found by tag
     * still reports to this fragment.
     */
    private void setCustomer(boolean client) {
        mShowingClients = true;
        mSetClient = client;
        FragmentManager fm = getFragmentManager();
        if (mCustomersListFragment == null) {
            mCustomersListFragment = (CustomersListDialogFragment) fm.findFragmentByTag("customersFragment");
            if (mCustomersListFragment == null) {
                mCustomersListFragment = CustomersListDialogFragment.newInstance(-1L);
            }
        }
        mCustomersListFragment.setOnCustomerSelectedListener(this);
        mCustomersListFragment.show(fm, "customersFragment");
    }

    /**
     * Sets the text and, when a marker view is given, hides the marker for non-empty text and
     * shows it for null or empty text.
     */
    private void setEditText(String string, TextView tv, View v) {
        tv.setText(string);
        if (v != null) {
            if (!TextUtils.isEmpty(string)) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setPriority() {
        // The dialog is built once and reused on later taps.
        if (mPriorityDialog == null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.priority_adapter_row,
                    R.id.priority, Job.kPriorityValues);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Job job = getJob();
                    // List positions start at 0 while priorities start at 1, so tapping the first
                    // row sets priority 1.
                    job.setPriority(which + 1);
                    // The label shows the job's priority text, which updateJobModel later maps
                    // back to a number with getPriorityFromValue.
                    priorityLabel.setText(job.getPriorityValue());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mPriorityDialog = builder.create();
        }
        mPriorityDialog.show();
    }

    private void showStatus() {
        // Adds the dialog under the tag "dialog", the same tag getStatusDialog searches for to
        // recover a dialog left behind after recreation.
        getActivity().getSupportFragmentManager().beginTransaction().add(getStatusDialog(), "dialog").commit();
    }

    /**
     * Writes the argument into the job even when it is null or has a non-positive id; in that case
     * the label goes back to the gray placeholder.
     */
    private void updateBillingClient(Client client) {
        Job job = getJob();
        job.setBillingClient(client);
        if (client != null && client.getId() > 0) {
            billingClient.setText(ModelUtils.getClientDisplayNameAndCompany(client));
            billingClient.setTextColor(Color.BLACK);
        } else {
            billingClient.setText(getString(R.string.add_job_billing));
            billingClient.setTextColor(Color.GRAY);
        }
    }

    /**
     * Needs a non-null client. Its address fills the address fields only when it has one, and the
     * job's own address changes later, when updateJobModel reads those fields. The billing client
     * is replaced by the client's own billing client, which may clear an earlier choice.
     */
    private void updateClient(Client client) {
        this.client.setText(ModelUtils.getClientDisplayNameAndCompany(client));
        this.client.setTextColor(Color.BLACK);
        client_mandatory.setVisibility(View.GONE);
        Address address = client.getAddress();
        if (address != null) {
            setEditText(address.getLine1(), this.address, null);
            setEditText(address.getLine2(), this.suburb, null);
            setEditText(address.getCity(), this.city, null);
            setEditText(address.getState(), this.state, null);
            setEditText(address.getPostcode(), this.postcode, null);
        }
        getJob().setClient(client);
        updateBillingClient(client.getBillingClient());
    }

    @Override
	public void fillData() {
        Job job = getJob();
        if (job == null) {
            return;
        }
        if(mParent.getMode() == 0){
            client_details_container.setVisibility(View.GONE);
        }else{
            client_details_container.setVisibility(View.VISIBLE);
        }
        setEditText(job.getTitle(), jobTitle, jobTitleMandatory);
        setEditText(job.getDescription(), description, null);
        setEditText(job.getJobReference(), reference, null);
        setEditText(job.getJobNumber(), order, null);

        String priorityValue = job.getPriorityValue();
        priorityLabel.setText(priorityValue == null ? "" : priorityValue);

        Address address = job.getAddress();

        setEditText(address.getLine1(),this.address, null);
        setEditText(address.getLine2(),this.suburb, null);
        setEditText(address.getCity(),this.city, null);
        setEditText(address.getState(),this.state, null);
        setEditText(address.getPostcode(),this.postcode, null);

        Client client = job.getClient();
        if (client != null && client.getId() > 0) {
            client = findClientWithId(client.getId());
            job.setClient(client);
            setEditText(ModelUtils.getClientDisplayNameAndCompany(client), this.client, client_mandatory);
            this.client.setTextColor(Color.BLACK);
        } else {
            setEditText(getString(R.string.add_job_client), this.client, null);
            this.client.setTextColor(Color.GRAY);
        }
        Client billingClient = job.getBillingClient();
        if (billingClient != null && billingClient.getId() > 0) {
           billingClient = findClientWithId(billingClient.getId());
           job.setBillingClient(billingClient);
            setEditText(ModelUtils.getClientDisplayNameAndCompany(billingClient), this.billingClient, null);
            this.billingClient.setTextColor(Color.BLACK);
        } else {
            setEditText(getString(R.string.add_job_billing), this.billingClient, null);
            this.billingClient.setTextColor(Color.GRAY);
        }
        // Shows the marker whenever the job still has no client with a positive id, including when
        // the lookup above was skipped.
        if (job.getClient() == null || job.getClient().getId() <= 0) {
            client_mandatory.setVisibility(View.VISIBLE);
        }
        Status status = job.getStatus();
        if (status != null && status.getId() > 0) {
            // Passes true so that the repository copy replaces the job's status object, not just
            // the label.
            updateJobStatus(findStatusWithId(status.getId()), true);
        }
    }

    /**
     * Delegates to the host; the result can be null, and fillData, checkData, getStatusDialog,
     * updateJobStatus and updateJobModel check for that.
     */
    public Job getJob(){
        return mParent.getJob();
    }

    public JobStatusDialog getStatusDialog() {
        // On the first call it looks for a fragment tagged "dialog" and removes it, which lets
        // showStatus add the same instance again. A JobStatusDialog found this way is reused;
        // otherwise a new one is created with the job's status id, or -1 when there is none.
        if (mStatusDialog == null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment tempDialog = fm.findFragmentByTag("dialog");
            if (tempDialog != null) {
                fm.beginTransaction().remove(tempDialog).commit();
            }
            if (tempDialog instanceof JobStatusDialog) {
                mStatusDialog = (JobStatusDialog) tempDialog;
            } else {
                Job j = getJob();
                long id = -1;
                if (j != null && j.getStatus() != null) {
                    id = j.getStatus().getId();
                }
                mStatusDialog = JobStatusDialog.newInstance(id);
            }
            mStatusDialog.setOnStatusSelectedListener(this);
        }
        return mStatusDialog;
    }

    @Override
    public void initLoaders() {
        // Starts or reconnects to the statuses loader; its id matches the one in restartLoaders.
        getLoaderManager().initLoader(305210161, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, the fragment manager may hold a customer picker; the listener is
        // reattached so that a choice made in it still reaches this fragment.
        final FragmentManager fragmentManager = getFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("customersFragment");
        if (f != null) {
            mCustomersListFragment = (CustomersListDialogFragment) f;
            mCustomersListFragment.setOnCustomerSelectedListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        if(a instanceof IJobUpdater){
            mParent = (IJobUpdater) a;
        }
        // Needed so that onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<List<Status>> onCreateLoader(int id, Bundle args) {
        // Ignores the id and arguments; the fragment runs only one loader.
        return new StatusesLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.add_job_fragment_activity, menu);
    }

    @Override
    public View onCreateView(LayoutInflater localInflater, ViewGroup container, Bundle savedInstanceState) {
        return localInflater.inflate(R.layout.add_job_fragment, container, false);
    }

    @Override
	public void onCustomerSelected(Client client) {
        // The interaction timing wraps the whole update of the chosen customer.
        String interactionName = "ClientSelected";
        EventLogger eventLogger = EventLogger.INSTANCE;
        String interactionId = eventLogger.interaction(interactionName);
        mShowingClients = false;
        if (mCustomersListFragment != null) {
            mCustomersListFragment.clearSearch();
        }
        // Reloads the customer from the repository by id before it is used.
        client = findClientWithId(client.getId());
        if (mSetClient)
        {
            updateClient(client);
        }
        else {
            updateBillingClient(client);
        }
        eventLogger.endInteraction(interactionId);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
        boolean handled;
        switch(item.getItemId()){
            case android.R.id.home:
                // Finishes without calling saveJob, so nothing is serialised or validated.
                getActivity().finish();
                handled = true;
                break;
            case R.id.save:
                // Hides the keyboard before saving, since the save path finishes the activity.
                Utils.hideKeyboard(getActivity());
                saveJob();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregistering stops status reloads while the fragment is not visible. The following
        // updateJobModel call keeps the typed edits in the host's job.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        updateJobModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants set to true, a change to any URI beneath the status content
        // URI triggers a reload.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Status.CONTENT_URI, true, observer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three flags are read back in onViewCreated.
        outState.putBoolean("showingUsers", mShowingUsers);
        outState.putBoolean("showingClients", mShowingClients);
        outState.putBoolean("setClient", mSetClient);
    }

    @Override
    public void onStart(){
        super.onStart();
        EventLogger.INSTANCE.recordLifecycle("AddJobFragment", "Started");
    }

    @Override
    public void onStatusSelected(Status status) {
        updateJobStatus(status, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("AddJobFragment", "Stopped");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the flags saved in onSaveInstanceState; without saved state the fields keep
        // their defaults.
        if (savedInstanceState != null) {
            mShowingClients = savedInstanceState.getBoolean("showingClients");
            mShowingUsers = savedInstanceState.getBoolean("showingUsers");
            mSetClient = savedInstanceState.getBoolean("setClient");
        }

        client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomer(true);
            }
        });
        billingClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomer(false);
            }
        });
        priorityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPriority();
            }
        });
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatus();
            }
        });
    }

    public void saveJob(){
        // Calls updateJobModel first so that validation and serialisation see the current field
        // text.
        updateJobModel();
        Job job = mParent.getJob();
        int status = job.getSynchStatus();
        // Any sync status other than 2 becomes 2 for a new job or 5 in edit mode, while a job
        // already at 2 keeps it. This happens before validation, so it applies even when checkData
        // fails.
        if(status != 2){
            status = 2;
            if(isEditMode()){
                status = 5;
            }
            job.setSynchStatus(status);
        }
        if(checkData()){
            // Resets the stored visit id to -1 before leaving this screen.
            Preferences.setLong("visit_id", getActivity(), -1L);

            String jobData = DefaultFactory.serialize(job);

            // Builds a view intent for the job's URI that carries the serialised job and the save
            // and edit flags; the activity then finishes.
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = DefaultContract.Job.buildUriForId(job.getId());
            i.setData(uri);
            i.putExtra("do_save", true);
            i.putExtra("editJob", isEditMode());
            i.putExtra("job_data", jobData);
            i.addCategory(UIUtil.getIntentCategory(getActivity()));
            getActivity().startActivity(i);
            getActivity().finish();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Status>> loader, List<Status> statuses) {
        Status status = getDefaultStatus(statuses);
        // Passes false, so the default fills only an empty status; the label is still refreshed
        // from the job's existing status.
        updateJobStatus(status, false);
    }

    @Override
    public void onLoaderReset(Loader<List<Status>> loader) {

    }

    /**
     * Returns when there is no job. Title, description and job number are always overwritten, so
     * an empty field stores an empty string.
     */
    private void updateJobModel(){
        String string;
        Job j = mParent.getJob();
        if(j == null){
            return;
        }

        CharSequence value;
        value = jobTitle.getText();
        string = ((value != null) ? value.toString() : null);
        j.setTitle(string);

        value = description.getText();
        string = ((value != null) ? value.toString() : null);
        j.setDescription(string);

        value = reference.getText();

        // The reference is written only when it is non-empty, so clearing the field keeps the old
        // reference.
        if(!TextUtils.isEmpty(value)){
            j.setJobReference(value.toString());
        }

        if(priorityLabel != null){
            value = priorityLabel.getText();
            if (value != null) {
                int p = Job.getPriorityFromValue(value.toString());
                // A value of -1 means the label did not map to a priority, and the job's priority
                // is then left unchanged.
                if(p != -1){
                    j.setPriority(p);
                }
            }
        }

        value = order.getText();
        string = ((value != null) ? value.toString() : null);
        j.setJobNumber(string);

        // Needs the job's address to be non-null; each field's text becomes "" when the view
        // returns null.
        Address a = j.getAddress();
        CharSequence line1 = address.getText();
        CharSequence line2 = suburb.getText();
        CharSequence city = this.city.getText();
        CharSequence state = this.state.getText();
        CharSequence pc = postcode.getText();

        String line1Str = "";
        String line2Str = "";
        String cityStr = "";
        String stateStr = "";
        String pcStr = "";

        if(line1 != null){
            line1Str = line1.toString();
        }

        if(line2 != null){
            line2Str = line2.toString();
        }

        if(city != null){
            cityStr = city.toString();
        }

        if(state != null){
            stateStr = state.toString();
        }

        if(pc != null){
            pcStr = pc.toString();
        }

        // Any change to the address invalidates the stored geocode.
        if(!line1Str.equals(a.getLine1()) || !line2Str.equals(a.getLine2()) || !cityStr.equals(a.getCity()) 
        || !stateStr.equals(a.getState()) || !pcStr.equals(a.getPostcode())){

            a.setLatitude(null);
            a.setLongitude(null);
            a.setGeocodeAccuracy(null);
        
        }

        line1Str = (line1Str.length() > 0) ? line1Str : "";
        line2Str = (line2Str.length() > 0) ? line2Str : "";
        cityStr = (cityStr.length() > 0) ? city.toString() : "";
        stateStr = (stateStr.length() > 0) ? state.toString() : "";
        pcStr = (pcStr.length() > 0) ? pc.toString() : "";

        a.setLine1(line1Str);
        a.setLine2(line2Str);
        a.setCity(cityStr);
        a.setState(stateStr);
        a.setPostcode(pcStr);

        // The same values go into both the Address object and the job's flat address fields so
        // that the two stay in step.
        j.setAddress(a);

        j.setAddressLine1(line1Str);
        j.setAddressLine2(line2Str);
        j.setAddressCity(cityStr);
        j.setAddressState(stateStr);
        j.setAddressPostcode(pcStr);
    }

    /**
     * When updateAlways is false, an existing status is kept and the argument only fills a missing
     * one. The label and icon then come from whatever status the job ends up with. A null argument
     * on a job with no status leaves the label untouched.
     */
    private void updateJobStatus(Status status, boolean updateAlways) {
        Job job = getJob();
        if (job == null) {
            return;
        }
        Status s = job.getStatus();
        if (updateAlways || s == null) {
            job.setStatus(status);
        }
        s = job.getStatus();
        if (s != null) {
            setEditText(s.getLabel(), this.status, null);
            int iconResId = ModelUtils.getStatusIconForJobStatus(s.getType());
            this.status.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
    }

    @Override
    public int getType() {
        return 1;
    }
}
