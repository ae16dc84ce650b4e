/*
 * Dialog listing users read from the local database by a UsersLoader. When only assignable users
 * are shown, the list is filtered on the "assign" column and an "unassigned" header row is added.
 * When the view is created, and again on pull-to-refresh, it dispatches a RetrieveUsersAction; on
 * completion it shows a status message and recreates the loader so the list rereads the database.
 * Tapping a row either reports the user (null for the header) to an OnUserSelectedListener and
 * dismisses, or, with no listener, opens the user's URI with ACTION_VIEW. The instance is retained
 * across configuration changes and the list scroll position is saved and restored.
 */
package com.jalvatra.geoopmobee.users;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.UsersLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Users.RetrieveUsersAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.OnUserSelectedListener;
import com.jalvatra.geoopmobee.users.adapters.UsersAdapter;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.solvolix.android.ui.PullToRefreshView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class UsersListDialogFragment extends RoboSherlockDialogFragment implements LoaderManager.LoaderCallbacks<List<User>>, PullToRefreshView.OnRefreshListener, View.OnTouchListener {
  
  /**
   * Argument key holding the preselected user id passed to the adapter.
   */
  private static final String SELECTED_USER = "selected_user";
  private final static int USERS_LIST_LOADER_ID = 691312673;
  /**
   * Fast scrolling is enabled only above this count, so exactly 100 users leaves it off.
   */
  private static final int ITEMS_COUNT_FOR_FAST_SCROLLING = 100;

  @InjectView(R.id.list)
  private ListView mListView;
  @InjectView(R.id.empty)
  private View mEmpty;
  @InjectView(R.id.list_empty)
  private View mListEmpty;
  @InjectView(R.id.pull_to_refresh)
  private PullToRefreshView mPullToRefreshView;
  @InjectView(R.id.progress_container)
  private View mLoadingProgress;
  private UsersAdapter mAdapter;
  private OnUserSelectedListener mListener;
  /**
   * Defaults to true and is overwritten from the arguments in onCreate when arguments are present.
   */
  private boolean mShowOnlyAssignable = true;
  private View mUnassigned;
  private long mSelectedUser;
  
  /**
   * First visible list position, updated in onPause and from saved state, and reapplied in
   * onResume and after every load.
   */
  private int mSavedListPosition = 1;

  public UsersListDialogFragment() {
    // The instance is retained, so fields such as mListener survive configuration changes.
    setRetainInstance(true);
  }
  
  private void getUsers() {
    // Hides every content view and shows the progress indicator; onLoadFinished is what hides the
    // progress again.
    mEmpty.setVisibility(View.GONE);
    mListView.setVisibility(View.GONE);
    mListEmpty.setVisibility(View.GONE);
    mLoadingProgress.setVisibility(View.VISIBLE);
    BaseAction action  = new RetrieveUsersAction();
    action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
      
      @Override
      public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        // The callback can arrive after the dialog is detached, so UI updates are skipped then;
        // restartLoader has its own isAdded check.
        if (isAdded()) {
          String message = null;
          int resourceId = android.R.drawable.ic_dialog_alert;
          PagedActionResult pageResult = (PagedActionResult) result;
          ActionPageResult pageResult2 = pageResult.getPageCount() > 0 ? pageResult.getPageResult(0) : null;
          // Only the first page result's code is examined; no pages or an unlisted code counts as
          // success. For example, code 1 shows "Network connectivity issues" with the alert icon,
          // and code 3 shows the server-supplied message, each displayed for 3000 ms.
          switch (pageResult2 != null ? pageResult2.getCode() : 0) {
          case 3:
            message = pageResult2.getMessage();
            break;
          case 1:
            message = "Network connectivity issues";
            break;
          case 2:
            message = "Server problem";
            break;
          default:
            resourceId = R.drawable.ic_action_done;
            message = "Users Refreshed";
            break;
          }
          mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(resourceId), message, 3000L);
        }
        // Runs whatever the outcome, so the list always re-reads whatever the database now holds.
        restartLoader();
      }
    });
    action.dispatchAction();
  }
  
  public static UsersListDialogFragment newInstance(long selectedUserId, boolean showOnlyAssignable) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("show_only_assignable", showOnlyAssignable);
    bundle.putLong(SELECTED_USER, selectedUserId);
    UsersListDialogFragment dialog = new UsersListDialogFragment();
    dialog.setArguments(bundle);
    return dialog;
  }
  
  private void restartLoader() {
    if (isAdded()) {
      // Destroying and then initializing forces onCreateLoader to build a new loader and query,
      // instead of reusing the existing one.
      getLoaderManager().destroyLoader(USERS_LIST_LOADER_ID);
      getLoaderManager().initLoader(USERS_LIST_LOADER_ID, null, this);
    }
  }
  
  public boolean getShowOnlyAssignable() {
    // Requires arguments to be set; onCreate checks for them before calling this.
    return getArguments().getBoolean("show_only_assignable");
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getLoaderManager().initLoader(USERS_LIST_LOADER_ID, null, this);

  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the selected user is -1.
    mSelectedUser = getArguments() != null ? getArguments().getLong(SELECTED_USER) : -1;
    mShowOnlyAssignable = getArguments() != null ? getShowOnlyAssignable() : mShowOnlyAssignable;
    setStyle(STYLE_NO_TITLE, R.style.Theme_GeoOP_Dialog);
    if (savedInstanceState != null) {
      // getInt yields 0 if the key is missing from the saved state.
      mSavedListPosition = savedInstanceState.getInt("list_position");
    }
  }

  @Override
  public Loader<List<User>> onCreateLoader(int loaderId, Bundle args) {
    Loader<List<User>> loader = null;
    try {
      AbstractCollectionLoader<User, Long> abstractCollectionLoader;
      QueryBuilder<User, Long> builder = GeoopApplication.dbFactory.getUsersRepository().queryBuilder();
      // Restricts the query to rows whose "assign" column is true. If building the query throws
      // SQLException, the error is logged and a null loader is returned.
      if (getShowOnlyAssignable()) {
        builder.where().eq("assign", Boolean.TRUE);
      }
      
      abstractCollectionLoader = new UsersLoader(getActivity().getApplicationContext(), false);
      abstractCollectionLoader.setBuilder(builder);
      loader = abstractCollectionLoader;
    } catch (SQLException e) {
      Ln.e(e);
    }
    
    return loader;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.users_list_fragment, container, false);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    mSavedListPosition = mListView.getFirstVisiblePosition();
  }
  
  @Override
  public void onRefresh() {
    getUsers();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    mListView.setSelection(mSavedListPosition);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("list_position", mListView.getFirstVisiblePosition());
    outState.putBoolean("show_only_assignable", mShowOnlyAssignable);
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Touch events on the list are forwarded so pulling down can start a refresh.
    return PullToRefreshUtils.onTouch(v, event, mPullToRefreshView);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, null);
   
    mListView.setVisibility(View.GONE);
    mListEmpty.setVisibility(View.GONE);
    
    mAdapter = new UsersAdapter(getActivity(), new ArrayList<User>());
    mAdapter.setSelectedUserId(mSelectedUser);
    
    // The header row shifts list positions by one relative to adapter positions, which the click
    // handler below accounts for.
    if (mShowOnlyAssignable) {
      mUnassigned = LayoutInflater.from(getActivity()).inflate(R.layout.unassigned_user, mListView, false);
      mListView.addHeaderView(mUnassigned);
    }
    mListView.setAdapter(mAdapter);
    mListView.setOnTouchListener(this);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
          User user = null;
          // With the header, list position 3 maps to adapter item 2; tapping the header passes
          // null to the listener, meaning no user was chosen.
          if (view != mUnassigned) {
            position = mShowOnlyAssignable ? position - 1 : position;
            user = (User) mAdapter.getItem(position);
          }
          mListener.onUserSelected(user);
          dismiss();
        } else if (view != mUnassigned) {
          // list positions include the "unassigned" header row
          User user = (User) mAdapter.getItem(mShowOnlyAssignable ? position - 1 : position);
          if (user != null) {
            long userId = user.getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(DefaultContract.User.buildUriForId(userId));
            // The id is passed both in the data URI and as an int extra under "user_id".
            intent.putExtra("user_id", (int) userId);
            getActivity().startActivity(intent);
          }
        }
      }
    });
    
    mPullToRefreshView.setOnRefreshListener(this);
    // Starts a retrieval right away, so the list stays hidden behind the progress indicator until
    // the loader delivers.
    getUsers();

  }
  
  public void setOnUserSelectedListener(OnUserSelectedListener dialogListener) {
    mListener = dialogListener;
  }

  @Override
  public void onLoadFinished(Loader<List<User>> loader, List<User> data) {
    // The adapter is updated first; a null or empty result then shows both empty views and hides
    // the list.
    mAdapter.changeItems(data);
    if (data != null && data.size() > 0) {
      mEmpty.setVisibility(View.GONE);
      mListView.setVisibility(View.VISIBLE);
      mLoadingProgress.setVisibility(View.GONE);
      // The list position is restored after every load, including reloads triggered by a refresh.
      mListView.setFastScrollEnabled(data.size() > ITEMS_COUNT_FOR_FAST_SCROLLING ? true : false);
      mListView.setSelection(mSavedListPosition);
    } else {
      mEmpty.setVisibility(View.VISIBLE);
      mListView.setVisibility(View.GONE);
      mListEmpty.setVisibility(View.VISIBLE);
      mLoadingProgress.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<User>> loader) {
  }

}
