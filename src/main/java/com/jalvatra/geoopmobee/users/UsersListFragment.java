/*
 * Shows the staff list in a pull-to-refresh ListView, filled by a UsersLoader that is built with
 * the current search text. Typing or submitting in the action-bar search view stores the query and
 * restarts the loader. A pull-to-refresh dispatches a RetrieveUsersAction, shows a status message
 * on the pull view, then restarts the loader. onLoadFinished hands the users to UsersAdapter and
 * switches between the list and the empty views, restoring a scroll position kept in
 * mSavedListPosition across pause, saved state and reloads. Tapping a row marks it selected in the
 * adapter and opens a view intent for that user through the hosting BaseActivity, while menu items
 * open the all-users map or the add-staff screen.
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

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.UsersLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Users.RetrieveUsersAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.users.adapters.UsersAdapter;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Acts as its own loader callbacks, refresh listener, item-click listener and list touch listener,
 * so onViewCreated and the menu callbacks do all the wiring.
 */
public class UsersListFragment extends GpFragment implements
		LoaderManager.LoaderCallbacks<List<User>>,
		PullToRefreshView.OnRefreshListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Fast scrolling is enabled only when the list holds strictly more users than this: 100 users
	 * leaves it off, 101 turns it on.
	 */
	private static final int ITEMS_COUNT_FOR_FAST_SCROLLING = 100;
	private static final String SELECTED_USER = "selected_user";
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
	/**
	 * Id handed to the adapter in onViewCreated; -1 when the fragment has no arguments, and 0 when
	 * arguments exist without the key, because Bundle.getLong defaults to 0.
	 */
	private long mSelectedUser;
	/**
	 * First visible row to restore; onLoadFinished treats 0 as nothing pending.
	 */
	private int mSavedListPosition = 0;

	/**
	 * Null until the search view reports text; read by onCreateLoader on every restart.
	 */
	private String mCurrentSearch;

	/**
	 * Because the instance is retained, onCreate runs once per instance, while onViewCreated runs
	 * for each new view and builds a fresh adapter.
	 */
	public UsersListFragment() {
		super();
		// Keep the instance across configuration changes
		setRetainInstance(true);
	}

	private void presentMapActivity() {
		final FragmentActivity activity = getActivity();

		// Starting an activity needs an attached fragment, so the tap is ignored otherwise.
		if (isAdded() && activity != null) {
			final Intent mapActivityIntent = new Intent(this.getActivity(),
					GPMapActivity.class);
			mapActivityIntent.putExtra("SHOW_ALL_USERS", true);
			startActivity(mapActivityIntent);
		}
	}

	/**
	 * Drops the current loader and builds a new one through onCreateLoader, so a changed
	 * mCurrentSearch takes effect; it uses the same id as initLoaders so both refer to one loader.
	 */
	private void restartLoaders() {

		if (getActivity() != null && isAdded()) {
			getLoaderManager().restartLoader(691312673,
					null, UsersListFragment.this);
		}

	}

	/**
	 * Unlike restartLoaders, this reuses an existing loader with the id and its data.
	 */
	@Override
	public void initLoaders() {

		if (getActivity() != null && isAdded()) {
			getLoaderManager().initLoader(691312673, null,
					this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getSherlockActivity().getSupportActionBar().setTitle("Staff");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		mSelectedUser = arguments != null ? arguments.getLong(SELECTED_USER)
				: -1;

		// Restores the row stored by onSaveInstanceState under the same key.
		if (savedInstanceState != null) {
			mSavedListPosition = savedInstanceState
					.getInt("list_position");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public Loader<List<User>> onCreateLoader(int code, Bundle arg1) {
		return new UsersLoader(getActivity().getApplicationContext(),
				mCurrentSearch, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchView searchView = new com.actionbarsherlock.widget.SearchView(
				getSherlockActivity().getSupportActionBar().getThemedContext());

		searchView.setQueryHint("Search");

		MenuItem searchItem = menu.add(0, 0, 2, "Search");
		searchItem.setIcon(R.drawable.abs__ic_search);
		searchItem.setActionView(searchView);

		// Always shown in the action bar, and the search view collapses back to the icon.
		int flags = MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
		searchItem.setShowAsAction(flags);

		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					// Every keystroke and every submit restart the loader with the new text;
					// returning false leaves the view's default handling in place.
					public boolean onQueryTextChange(String query) {
						mCurrentSearch = query;
						restartLoaders();
						return false;
					}

					public boolean onQueryTextSubmit(String query) {
						mCurrentSearch = query;
						restartLoaders();
						return false;
					}
				});

		inflater.inflate(R.menu.users_list_fragment, menu);

		// Requires a logged-in user in the session; when permissions are null the add item stays
		// visible.
		Permissions p = GeoopSession.getInstance().getLoggedUser()
				.getPermissions();

		if (p != null) {
			boolean canEditStaff = p.getCanEditStaff();

			if (!canEditStaff)
				menu.findItem(R.id.action_add).setVisible(false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.users_list_fragment, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1,
			int position, long arg3) {
		User user = mAdapter.getItem(position);
		if (user != null) {
			final long userId = user.getId();
			mAdapter.setSelectedUserId(userId);
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(DefaultContract.User.buildUriForId(userId));
			intent.addCategory(UIUtil.getIntentCategory(getActivity()));
			((BaseActivity) getActivity()).openActivityOrFragment(intent);
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		EventLogger logger = EventLogger.INSTANCE;

		switch (item.getItemId()) {
		case R.id.action_show_map: {
			String interaction = logger.interaction("ShowMap");
			presentMapActivity();
			logger.endInteraction(interaction);
			return true;
		}
		case R.id.action_add: {
			String interaction = logger.interaction("AddStaff");
			Intent addStaffIntent = new Intent(getContext(),
					EditStaffActivity.class);
			addStaffIntent.putExtra("isEdit", false);
			startActivity(addStaffIntent);
			logger.endInteraction(interaction);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Remembers the scroll row so onResume can restore it.
		mSavedListPosition = mListView.getFirstVisiblePosition();
	}

	@Override
	public void onRefresh() {
		BaseAction action = new RetrieveUsersAction();
		action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

			@Override
			public void onBaseActionCompleted(BaseAction action,
											  BaseActionResult result) {

				// The listener can fire after the fragment has been detached; it then does
				// nothing.
				if (!isAdded())
					return;

				String message = "Server problem";
				int resultId = android.R.drawable.ic_dialog_alert;
				// Only the first page's code is checked; with no pages the code is 0, so the
				// success branch runs and shows "Users Refreshed".
				PagedActionResult r = (PagedActionResult) result;
				ActionPageResult pr = null;

				if (r.getPageCount() > 0) {
					pr = r.getPageResult(0);
				}

				// Result codes: 1 = no network, 2 = server error, 3 = API error
				switch (pr != null ? pr.getCode() : 0) {
				case 1:
					message = "Network connectivity issues";
					break;
				case 2:
					message = "Server problem";
					break;
				case 3:
					// pr cannot be null here, since a null pr maps to code 0.
					message = pr.getMessage();
					break;
				default:
					resultId = R.drawable.ic_action_done;
					message = "Users Refreshed";
					break;
				}

				// Shows the chosen icon and message on the pull view for 3000 ms.
				mPullToRefreshView.refreshCompleted(GeoopApplication.instance()
						.getResources().getDrawable(resultId), message, 3000L);

				restartLoaders();
			}
		});

		action.dispatchAction();
	}

	@Override
	public void onResume() {
		super.onResume();
		mListView.setSelection(mSavedListPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the fragment is recreated.
		outState.putInt("list_position",
				mListView.getFirstVisiblePosition());
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.INSTANCE.recordLifecycle("UsersListFragment (Users)",
				"Started");
	}

	@Override
	public void onStop() {
		super.onStop();
		EventLogger.INSTANCE.recordLifecycle("UsersListFragment (Users)",
				"Stopped");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Lets the pull-to-refresh helper track drags that start on the list.
		return PullToRefreshUtils.onTouch(v, event, mPullToRefreshView);
	}

	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, null);

		// Starts in the loading state: list hidden, empty container and progress shown until the
		// first onLoadFinished.
		mListView.setVisibility(View.GONE);
		mEmpty.setVisibility(View.VISIBLE);
		mListEmpty.setVisibility(View.GONE);
		mLoadingProgress.setVisibility(View.VISIBLE);

		// Init the list view adapter
		mAdapter = new UsersAdapter(getActivity(), new ArrayList<User>());
		// Carries the initial selection into the new adapter so that row is highlighted with a
		// fade.
		mAdapter.setSelectedUserId(mSelectedUser);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnTouchListener(this);

		mPullToRefreshView.setOnRefreshListener(this);
	}

	@Override
	public void onLoadFinished(Loader<List<User>> arg0, List<User> users) {
		// With nothing pending, the current scroll is kept: if the user is at row 40 when a search
		// restarts the loader, 40 is stored and then reselected after the new items are set.
		if (mSavedListPosition == 0) {
			mSavedListPosition = mListView.getFirstVisiblePosition();
		}

		mAdapter.changeItems(users);
		if (users != null && users.size() > 0) {
			mEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			mListView.setFastScrollEnabled(users.size() > ITEMS_COUNT_FOR_FAST_SCROLLING);

			// Clears the pending row so the next load keeps whatever scroll position the list has
			// by then.
			mListView.setSelection(mSavedListPosition);
			mSavedListPosition = 0;
		} else {
			// Empty result: hides the list and shows the empty message in place of the progress.
			mEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mListEmpty.setVisibility(View.VISIBLE);
			mLoadingProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<User>> arg0) {
	}

	@Override
	public void fillData() {
	}

	@Override
	public int getType() {
		return 0;
	}

}
