/*
 * Shows one customer's details as up to three stacked sections (contact, jobs, extras) in a scroll
 * view, with a scrollable header and image buttons that jump between them. A loader built from the
 * fragment's URI fetches the client, and onLoadFinished attaches the customer's jobs from the
 * local repository before storing it in mCustomer and calling fillData, which shows or hides each
 * section and numbers the visible ones. A content observer is registered in onResume and removed
 * in onPause, and it restarts the loader whenever client data changes. The selected section is
 * saved on rotation, read back in onCreate and reapplied by fillData. Click and menu handlers read
 * mCustomer to dial, email, text, map, add a job or edit.
 */
package com.jalvatra.geoopmobee.customers;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ClientLoader;
import com.jalvatra.geoopmobee.api.v2.models.Address;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.AddJobActivity;
import com.jalvatra.geoopmobee.jobs.JobsListFragmentSingle;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.ScrollView;
import com.solvolix.android.ui.ScrollableHeader;

import java.util.Collection;
import java.util.List;

import roboguice.inject.InjectView;

public class CustomerDetailsFragment extends GpFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Client> {

    /**
     * Stays null until the first load finishes; most click listeners that dereference it are
     * attached only inside fillData, after it is set.
     */
    private Client mCustomer;

    @InjectView(R.id.jobs_image)
    private View   jobButton;

    @InjectView(R.id.extras_image)
    private View   extrasButton;

    @InjectView(R.id.contact_image)
    private View   contactButton;

    @InjectView(R.id.empty)
    private View   empty;

    @InjectView(R.id.customer_details_contact)
    private View   contactTab;

    @InjectView(R.id.customer_details_jobs)
    private View   jobsTab;

    @InjectView(R.id.customer_details_extras)
    private View   extrasTab;

    /**
     * Position of each section among the visible ones, set by fillData and used by onClick to
     * scroll to that section.
     */
    private int    mContactTabId;

    private int    mJobTabId;

    private int    mExtrasTabId;

    /**
     * -1 means no saved section to restore; otherwise it holds the id saved under "current_tab".
     */
    private int    mSavedTabId = -1;

    @InjectView(R.id.customer_address_content)
    private TextView address;

    @InjectView(R.id.customer_address_header)
    private View     addressHeader;

    @InjectView(R.id.customer_mailing_address_content)
    private TextView mailingAddress;

    @InjectView(R.id.customer_mailing_address_header)
    private View     mailingAddressHeader;

    @InjectView(R.id.customer_mobile_container)
    private View     mobileContainer;

    @InjectView(R.id.customer_mobile_content)
    private TextView mobile;

    @InjectView(R.id.customer_phone_container)
    private View     phoneContainer;

    @InjectView(R.id.customer_phone_content)
    private TextView phone;

    @InjectView(R.id.customer_email_container)
    private View     emailContainer;

    @InjectView(R.id.customer_email_content)
    private TextView email;

    @InjectView(R.id.customer_fax_container)
    private View     faxContainer;

    @InjectView(R.id.customer_fax_content)
    private TextView fax;

    @InjectView(R.id.customer_notes_content)
    private TextView notes;

    @InjectView(R.id.customer_notes_header)
    private View     notesHeader;

    @InjectView(R.id.customer_sms_button)
    private View     sendSMS;

    @InjectView(R.id.scroll_header)
    private ScrollableHeader scrollHeader;

    @InjectView(R.id.scrollview)
    private ScrollView scrollView;

    private JobsListFragmentSingle mJobsFragment;

    @InjectView(R.id.add_job)
    private View addJob;

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Posts to the main looper so restartLoaders, and with it the LoaderManager, runs on the UI
     * thread.
     */
    private final ContentObserver observer = new ContentObserver(
                                                   new Handler(Looper.getMainLooper())) {
                                               @Override
                                               public void onChange(
                                                       boolean pSelfChange) {
                                                   restartLoaders();
                                               }
                                           };

    private void addJob() {
        Intent addJob = new Intent(getActivity(), AddJobActivity.class);
        // Opens the add-job screen for this customer. Does nothing until a customer has loaded,
        // since mCustomer is dereferenced here.
        if (mCustomer == null) {
            return;
        }
        // The new job is tied to this customer through the "customer_id" extra.
        addJob.putExtra("customer_id", mCustomer.getId());
        startActivity(addJob);
    }

    @Override
    public void fillData() {
        // Called before any load has finished, so it does nothing until mCustomer exists.
        if (mCustomer == null) {
            return;
        }
        // Hides the placeholder shown while no customer is loaded.
        empty.setVisibility(View.GONE);
        getSherlockActivity().getSupportActionBar().setTitle(
                ModelUtils.getClientDisplayNameAndCompany(mCustomer));

        // The block runs only when Utils.setText reports that the display address was set;
        // otherwise the "No address" text below is used.
        if (Utils.setText(ModelUtils.getDisplayAddress(mCustomer), address,
                addressHeader)) {
            Address addr = mCustomer.getAddress();
            if (addr != null
                    && Utils.areCoordinatesOk(addr.getLatitude(), addr.getLongitude())) {
                // With latitude -36.8 and longitude 174.7 this appends "Gps position:-36.8:174.7";
                // the address becomes tappable for the map only in this branch.
                address.append("\n\nGps position:" + addr.getLatitude()
                        + ":" + addr.getLongitude());
                address.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_gps_blue_large, 0);
                address.setOnClickListener(this);
            } else {
                address.append("\n\nGps position:not set");
            }
        } else {
            Utils.setText("No address", address, addressHeader);
        }

        // index of the last visible tab, -1 while none is shown
        int tabIndex;
        // The contact section is shown when at least one of email, phone, mobile or fax is
        // non-empty.
        if (!TextUtils.isEmpty(mCustomer.getEmailAddress())
                || !TextUtils.isEmpty(mCustomer.getPhoneNumber())
                || !TextUtils.isEmpty(mCustomer.getMobileNumber())
                || !TextUtils.isEmpty(mCustomer.getFaxNumber())) {

            mContactTabId = 0;
            contactTab.setVisibility(View.VISIBLE);

            contactButton.setVisibility(View.VISIBLE);
            contactButton.setOnClickListener(this);

            if (Utils.setText(mCustomer.getEmailAddress(), email,
                    emailContainer)) {
                emailContainer.setOnClickListener(this);
            }
            if (Utils.setText(mCustomer.getPhoneNumber(), phone,
                    phoneContainer)) {
                phoneContainer.setOnClickListener(this);
            }
            if (Utils.setText(mCustomer.getMobileNumber(), mobile,
                    mobileContainer)) {
                mobileContainer.setOnClickListener(this);
                // The SMS button is wired only when a mobile number was shown, because its handler
                // texts that number.
                sendSMS.setOnClickListener(this);
            }

            // Fax is displayed but gets no click listener, so it is read-only.
            Utils.setText(mCustomer.getFaxNumber(), fax, faxContainer);

            tabIndex = 0;
        } else {
            contactTab.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            tabIndex = -1;
        }

        // Each later visible section takes the next index; with contact hidden, tabIndex starts at
        // -1, so jobs become section 0.
        Collection<Job> jobs = mCustomer.getJobs();
        if (jobs != null && !jobs.isEmpty()) {
            jobsTab.setVisibility(View.VISIBLE);
            tabIndex++;
            mJobTabId = tabIndex;
            jobButton.setVisibility(View.VISIBLE);
            jobButton.setOnClickListener(this);

            // The child list fragment is created once; after recreation onActivityCreated restores
            // the reference, so reloads only update the existing one.
            if (mJobsFragment == null) {
                mJobsFragment = new JobsListFragmentSingle();
                FragmentTransaction fragmentTransaction = getChildFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.customer_details_jobs,
                        mJobsFragment);
                fragmentTransaction.commit();
            }
            if (mJobsFragment != null) {
                // Passes the customer id to the existing or newly created list fragment on every
                // fill, including reloads triggered by the observer.
                mJobsFragment.setFromCustomer(true);
                mJobsFragment.setCustomerId(mCustomer.getId());
            }

        } else {
            jobsTab.setVisibility(View.GONE);
            jobButton.setVisibility(View.GONE);
        }

        // Extras are hidden only when notes are empty and no mailing address exists; either one
        // alone shows the section.
        if (TextUtils.isEmpty(mCustomer.getNotes())
                && mCustomer.getMailingAddress() == null) {
            extrasTab.setVisibility(View.GONE);
            extrasButton.setVisibility(View.GONE);
        } else {
            tabIndex++;
            extrasTab.setVisibility(View.VISIBLE);
            mExtrasTabId = tabIndex;
            extrasButton.setVisibility(View.VISIBLE);
            extrasButton.setOnClickListener(this);

            Utils.setText(
                    ModelUtils.getDisplayMailingAddress(mCustomer),
                    mailingAddress, mailingAddressHeader);

            Utils.setText(mCustomer.getNotes(), notes, notesHeader);
        }

        // Passes the last visible index, not a count: 2 when all three sections show, 0 with one,
        // -1 with none.
        scrollHeader.setItemsCount(tabIndex);
        scrollView.setOnScrollListener(scrollHeader);

        // Reapplies the section saved before recreation; it is applied on every fill, including
        // later reloads.
        if (mSavedTabId > -1) {
            scrollView.setSelected(mSavedTabId);
        }
    }

    @Override
    public void initLoaders() {
        // Without a URI there is no client id, so no loader is started; initLoader reuses an
        // existing loader across configuration changes.
        if (getUri() != null) {
            getLoaderManager().initLoader(ClientLoader.LOADER_ID, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        // Finds the child jobs fragment that the fragment manager re-created, so fillData does not
        // add a second one.
        if (pSavedInstanceState != null) {
            mJobsFragment = (JobsListFragmentSingle) getChildFragmentManager()
                    .findFragmentById(R.id.customer_details_jobs);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Permissions perms = GeoopSession.getInstance().getLoggedUser()
                .getPermissions();
        // The options menu is enabled when permissions are absent or allow viewing clients.
        if (perms == null || perms.getCanViewClient()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each case matches a listener attached in fillData
        // or onViewCreated.
        switch (v.getId()) {
        case R.id.customer_phone_container:
            Utils.callPhone(mCustomer.getPhoneNumber(), getActivity());
            break;
        case R.id.customer_mobile_container:
            Utils.callPhone(mCustomer.getMobileNumber(), getActivity());
            break;
        case R.id.customer_email_container:
            Utils.sendEmail(mCustomer.getEmailAddress(), getActivity());
            break;
        case R.id.contact_image:
            scrollView.setSelected(mContactTabId);
            break;
        case R.id.extras_image:
            scrollView.setSelected(mExtrasTabId);
            break;
        case R.id.jobs_image:
            scrollView.setSelected(mJobTabId);
            break;
        case R.id.customer_sms_button:
            Utils.sendSms(0L, mCustomer.getId(),
                    0L, mCustomer.getMobileNumber(),
                    getFragmentManager());
            break;
        case R.id.customer_address_content:
            showOnMap();
            break;
        case R.id.add_job:
            // The add-job action is wrapped in a logged interaction that is started before the
            // screen opens and ended right after.
            EventLogger logger = EventLogger.INSTANCE;
            String interactionId = logger.interaction("AddJob");
            addJob();
            logger.endInteraction(interactionId);
            break;
        }
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        if (pSavedInstanceState != null) {
            // Defaults to -1 when the key is missing, keeping the no-restore state.
            mSavedTabId = pSavedInstanceState.getInt("current_tab", -1);
        }
    }

    @Override
    public Loader<Client> onCreateLoader(int id, Bundle arg1) {
        // Takes the client id from the second path segment, e.g. path /clients/42 gives segments
        // ["clients","42"] and id 42; a non-numeric segment makes Long.valueOf throw, and a
        // shorter path yields no loader.
        Uri uri = getUri();
        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                long itemId = Long.valueOf(pathSegments.get(1));
                return new ClientLoader(getActivity(), itemId);
            }
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        // The edit item is hidden only when permissions are present and deny editing clients; null
        // permissions leave it visible.
        inflater.inflate(R.menu.customer_details_fragment_activity, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Permissions perms = GeoopSession.getInstance().getLoggedUser()
                .getPermissions();
        if (perms != null && !perms.getCanEditClients()) {
            menu.findItem(R.id.edit).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup viewgroup, Bundle bundle) {
        // Inflates with no parent, so the container's layout parameters are not applied to the
        // root view.
        return View.inflate(getActivity(),
                R.layout.customer_details_fragment, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up/home navigation closes the whole hosting activity.
            getActivity().finish();
            return true;
        case R.id.edit:
            editCustomer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so changes are observed only while the fragment is in the
        // foreground.
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so a change to any URI under the client content URI
        // triggers a reload.
        getContentResolver().registerContentObserver(
                DefaultContract.Client.CONTENT_URI, true, observer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may not exist yet when state is saved, so the selected section is written only
        // when the scroll view is present.
        if (scrollView != null) {
            outState.putInt("current_tab", scrollView.getSelectedId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventLogger.INSTANCE.recordLifecycle("CustomerDetailsFragment (Client)", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("CustomerDetailsFragment (Client)", "Stopped");
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        // This button is wired before data arrives, which is why addJob checks mCustomer itself.
        addJob.setOnClickListener(this);
    }

    public void restartLoaders() {
        // Unlike initLoaders, this discards the current loader's result and loads the client
        // again, refreshing the screen after data changes.
        if (getUri() != null) {
            getLoaderManager().restartLoader(ClientLoader.LOADER_ID, null,
                    this);
        }
    }

    @Override
    public void onLoadFinished(Loader<Client> loader, Client customer) {
        // Jobs come from the local repository where the "customerid" column equals the client id;
        // if the query throws, the error is reported and the customer is still shown without the
        // queried jobs.
        try {
            // assign jobs
            customer.setJobs(GeoopApplication.dbFactory.getJobsRepository()
                    .queryForEq("customerid", customer.getId()));
        } catch(Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        mCustomer = customer;
        fillData();
    }

    @Override
    public void onLoaderReset(Loader<Client> arg0) {
    }

    /**
     * Sends an implicit ACTION_EDIT intent carrying the client URI, the serialized customer and
     * mode 0; which screen opens depends on intent resolution by action and data.
     */
    private void editCustomer() {
        if (mCustomer == null) {
            return;
        }
        Intent editIntent = new Intent();
        editIntent.putExtra("customer",
                DefaultFactory.serialize(mCustomer));
        editIntent.setAction(Intent.ACTION_EDIT);
        editIntent.setData(DefaultContract.Client
                .buildUriForId(mCustomer.getId()));
        editIntent.putExtra("mode", 0);
        startActivity(editIntent);
    }

    /**
     * Reached only by tapping the address, which becomes clickable only when valid coordinates
     * were shown; the map receives the client id under "id".
     */
    private void showOnMap() {
        Intent options = new Intent(getActivity(), GPMapActivity.class);
        options.putExtra("id", mCustomer.getId());
        startActivity(options);
    }
}
