/*
 * Shows one user's details as pages in a selectable ScrollView: a contact page with mobile, phone
 * and email, and a jobs page that hosts a JobsListFragmentSingle. Header buttons jump to those
 * pages. The user comes first from the hosting activity when it implements IUserProvider, then
 * from a UserLoader keyed by the second path segment of getUri(); onLoadFinished stores it and
 * fillData rebuilds the pages. A ContentObserver is registered on the same URI in onResume and
 * removed in onPause, and it restarts the loader whenever that data changes. The selected page
 * index is saved across recreation and reapplied at the end of onResume, after the pages exist.
 */
package com.jalvatra.geoopmobee.users;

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
import android.widget.ImageView;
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
import com.jalvatra.geoopmobee.api.v2.loaders.UserLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.AddJobActivity;
import com.jalvatra.geoopmobee.jobs.JobsListFragmentSingle;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.ScrollView;
import com.solvolix.android.ui.ScrollableHeader;

import java.util.List;

import roboguice.inject.InjectView;

public class UserDetailsFragment extends GpFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<User> {

  /**
   * Identifies the user loader; initLoaders and restartLoaders must use the same id so that a
   * restart replaces the running load instead of starting a second one.
   */
  private static final int USER_LOADER_ID = 691503649;

  @InjectView(R.id.phone_image)
  private View phoneButton;

  /**
   * The contact page and its child view fields are inflated lazily on the first fillData that
   * needs them and reused afterwards, so later calls only re-add the same view and update texts
   * and visibility.
   */
  private View phoneTab;
  private View statusTab;
  private View phoneContent;
  private TextView phoneNumber;
  private View mobileContent;
  private TextView mobileNumber;
  private TextView email;
  private View emailContainer;
  private User mUser;

  @InjectView(R.id.status_image)
  private View jobsButton;
  private JobsListFragmentSingle mJobsListFragment;
  @InjectView(R.id.map_image)
  private View mapButton;
  /**
   * Child index of the jobs page inside scrollView, read right after the page is added, and later
   * passed to setSelected by the jobs button.
   */
  private int jobsTabId;
  @InjectView(R.id.scroll_header)
  private ScrollableHeader scrollHeader;
  @InjectView(R.id.content)
  private ScrollView scrollView;
  /**
   * Child index of the contact page. With both pages present it is 0 and jobsTabId is 1; with no
   * contact details the jobs page becomes index 0.
   */
  private int phoneTabId;
  /**
   * Stays -1 unless a saved state holds "current_tab"; onResume passes it to
   * scrollView.setSelected.
   */
  private int mSavedTabId = -1;

  @InjectView(R.id.empty)
  private View empty;
  @InjectView(R.id.user_image)
  private ImageView userImage;
  @InjectView(R.id.user_status_content)
  private TextView userStatus;
  
  @Override
  public int getType() {
    return 1;
  }
  
  /**
   * Passes the shown user's id under "user_id"; mUser must be non-null when this runs.
   */
  private void addJob() {
    Intent intent = new Intent(getActivity(), AddJobActivity.class);
    intent.putExtra("user_id", mUser.getId());
    startActivity(intent);
  }

  @Override
  public void fillData() {
    // Every call starts from an empty scroll view, so page order and the stored tab indices are
    // recomputed from the current mUser.
    scrollView.removeAllViews();
    
    if (mUser != null) {
      getSherlockActivity().getSupportActionBar().setTitle(ModelUtils.getUserDisplayNameWithCompany(mUser));
      
      String imageUrl = mUser.getImage();
      if (!TextUtils.isEmpty(imageUrl)) {
        userImage.setVisibility(View.VISIBLE);
        UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), imageUrl, userImage);
      } else {
        userImage.setVisibility(View.GONE);
      }
      
      if (!TextUtils.isEmpty(mUser.getStatus())) {
        userStatus.setVisibility(View.VISIBLE);
        userStatus.setText(mUser.getStatus());
      } else {
        userStatus.setVisibility(View.GONE);
      }
      
      // The contact page is added only when at least one of mobile, phone or email is non-empty;
      // otherwise the phone button is hidden and phoneTabId keeps its previous value.
      if (!TextUtils.isEmpty(mUser.getMobile()) || !TextUtils.isEmpty(mUser.getPhone()) || !TextUtils.isEmpty(mUser.getEmail())) {
        if (phoneTab == null) {
          phoneTab = View.inflate(getActivity(), R.layout.user_detail_phone_tab, null);
          phoneContent = phoneTab.findViewById(R.id.phone_content);
          phoneContent.setOnClickListener(this);
          phoneNumber = (TextView) phoneTab.findViewById(R.id.phone_number);
          mobileContent = phoneTab.findViewById(R.id.mobile_content);
          mobileNumber = (TextView) phoneTab.findViewById(R.id.mobile_number);
          phoneTab.findViewById(R.id.sms_button).setOnClickListener(this);
          email = (TextView) phoneTab.findViewById(R.id.email_content);
          
          emailContainer = phoneTab.findViewById(R.id.email_container);
          emailContainer.setOnClickListener(this);
        }
        scrollView.addView(phoneTab);
        
        if (!TextUtils.isEmpty(mUser.getMobile())) {
          mobileContent.setVisibility(View.VISIBLE);
          mobileNumber.setText(mUser.getMobile());
          mobileContent.setOnClickListener(this);
        } else {
          mobileContent.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(mUser.getPhone())) {
          phoneContent.setVisibility(View.VISIBLE);
          phoneNumber.setText(mUser.getPhone());
        } else {
          phoneContent.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(mUser.getEmail())) {
          emailContainer.setVisibility(View.VISIBLE);
          email.setText(mUser.getEmail());
        } else {
          emailContainer.setVisibility(View.GONE);
        }
        
        phoneButton.setVisibility(View.VISIBLE);
        // The contact page is always the first child here, since the views were just cleared, so
        // this yields 0.
        phoneTabId = scrollView.getChildCount() - 1;
      } else {
        phoneButton.setVisibility(View.GONE);
      }
      
      if (mUser.getJobsCount() > 0) {
        if (statusTab == null) {
          statusTab = View.inflate(getActivity(), R.layout.user_detail_jobs_tab, null);
        }
        scrollView.addView(statusTab);
        
        // The jobs fragment is created and committed only once and then reused; later calls just
        // re-add statusTab, which holds its container.
        if (mJobsListFragment == null) {
          mJobsListFragment = new JobsListFragmentSingle();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.user_detail_jobs_tab, mJobsListFragment);
          transaction.commit();
        }
        jobsButton.setVisibility(View.VISIBLE);
        jobsTabId = scrollView.getChildCount() - 1;
        
        if (mJobsListFragment != null) {
          // Set on every fill so the hosted list follows the most recently loaded user.
          mJobsListFragment.setUserId(mUser.getId());
          mJobsListFragment.setFromUser(true);
        }
        
      } else {
        jobsButton.setVisibility(View.GONE);
      }
      
      // The header gets the number of pages actually added: 0, 1 or 2.
      scrollHeader.setItemsCount(scrollView.getChildCount());
      
      empty.setVisibility(View.GONE);
      
    } else {
      // Only the empty view is changed here; the action bar title and header button visibility
      // keep whatever an earlier fill set.
      empty.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void initLoaders() {
    // Without a URI no loader runs, and the fragment shows only the user supplied by the activity
    // in onAttach.
    if (getUri() != null) {
      getLoaderManager().initLoader(USER_LOADER_ID, null, this);
    }
  }
  
  private void restartLoaders() {
    if (getUri() != null) {
      getLoaderManager().restartLoader(USER_LOADER_ID, null, this);
    }
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Lets the first fillData in onResume show a user before any loader result arrives.
    if (activity instanceof IUserProvider) {
      mUser = ((IUserProvider) activity).getUser();
    }
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_job:
        String token = EventLogger.INSTANCE.interaction("AddJob");
        addJob();
        EventLogger.INSTANCE.endInteraction(token);
        break;
      case R.id.phone_image:
        // Page selection uses the indices computed in fillData, so it is only meaningful after a
        // fill that added that page.
        scrollView.setSelected(phoneTabId);
        break;
      case R.id.sms_button:
        Utils.sendSms(0L, 0L, mUser.getId(), mUser.getMobile(), getFragmentManager());
        break;
      case R.id.status_image:
        scrollView.setSelected(jobsTabId);
        break;
      case R.id.mobile_content:
        Utils.callPhone(mUser.getMobile(), getActivity());
        break;
      case R.id.phone_content:
        Utils.callPhone(mUser.getPhone(), getActivity());
        break;
      case R.id.map_image:
        // Selects index 0, which is whichever page fillData added first.
        scrollView.setSelected(0);
        break;
      case R.id.email_container:
        Utils.sendEmail(mUser.getEmail(), getActivity());
        break;
    }
  }
 
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
      // Defaults to -1 when the key is absent.
      mSavedTabId = savedInstanceState.getInt("current_tab", -1);
    }
  }
  
  @Override
  public Loader<User> onCreateLoader(int loaderId, Bundle args) {
    Uri uri = getUri();
    if (uri != null) {
      // Takes the id from the second path segment: for a path /x/42 the segments are [x, 42] and
      // the id is 42. A non-numeric segment makes Long.valueOf throw, and fewer than two segments
      // returns a null loader.
      List<String> paths = uri.getPathSegments();
      if (paths != null && paths.size() > 1) {
        long id = Long.valueOf(paths.get(1));
        return new UserLoader(getActivity(), id);
      }
    }
    return null;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The edit menu is shown when the logged-in user has no Permissions object or is allowed to
    // edit staff; the shared menu resource is reused with a staff-specific title.
    Permissions permissions = GeoopSession.getInstance().getLoggedUser().getPermissions();
    if (permissions == null || permissions.getCanEditStaff()) {
      inflater.inflate(R.menu.customer_details_fragment_activity, menu);
      menu.findItem(R.id.edit).setTitle(R.string.edit_staff_header);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.user_details_fragment, container, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().finish();
        return true;
      case R.id.edit:
        Intent intent = new Intent(getContext(), EditStaffActivity.class);
        intent.putExtra("isEdit", true);
        // The editor receives the current user serialized by DefaultFactory, not just its id.
        intent.putExtra("staff", DefaultFactory.serialize(mUser));
        startActivity(intent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume so no change callbacks restart the loader while
    // paused.
    getContentResolver().unregisterContentObserver(observer);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    fillData();
    Uri uri = getUri();
    if (uri != null) {
      // notifyForDescendants is true, so changes to URIs under this one also trigger a reload.
      getContentResolver().registerContentObserver(uri, true, observer);
    }
    fillData();
    // Runs after fillData so the saved index refers to pages that now exist.
    scrollView.setSelected(mSavedTabId);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the currently selected page index for onCreate to restore.
    outState.putInt("current_tab", scrollView.getSelectedId());
  }
  
  @Override
  public void onStart() {
    super.onStart();
    EventLogger.INSTANCE.recordLifecycle("UserDetailsFragment (User)", "Started");
  }
  
  @Override
  public void onStop() {
    super.onStop();
    EventLogger.INSTANCE.recordLifecycle("UserDetailsFragment (User)", "Stopped");
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    scrollView.setOnScrollListener(scrollHeader);
    phoneButton.setOnClickListener(this);
    jobsButton.setOnClickListener(this);
    mapButton.setOnClickListener(this);
  }
  
  /**
   * The handler uses the main looper so onChange, and with it restartLoaders, runs on the UI
   * thread where the LoaderManager is used.
   */
  private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
    @Override
    public void onChange(boolean selfChange) {
      restartLoaders();
    }
  };

  @Override
  public void onLoadFinished(Loader<User> loader, User user) {
    mUser = user;
    // A null result clears mUser, and fillData then removes the pages and shows the empty view.
    fillData();
  }
  
  @Override
  public void onLoaderReset(Loader<User> loader) {
  }
}
