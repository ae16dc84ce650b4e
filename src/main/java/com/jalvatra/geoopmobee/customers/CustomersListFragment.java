/*
 * Shows the user's clients in a list fed by a loader that filters on the current search text, and
 * lets them open, add, search for or refresh clients. Typing in the action-bar search view re-runs
 * the loader against local data. Submitting the query, or tapping the footer button, asks the
 * server and passes the response to the app's database factory. A content observer on the client
 * URI, registered only while resumed, restarts the loader when that data changes. Pull-to-refresh
 * dispatches a retrieve action and restarts the loader when it completes.
 */
package com.jalvatra.geoopmobee.customers;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ClientsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Clients.RetrieveClientsAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.customers.adapters.CustomersAdapter;
import com.jalvatra.geoopmobee.utils.PullToRefreshUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class CustomersListFragment extends GpFragment implements
		LoaderManager.LoaderCallbacks<List<Client>>,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener,
		PullToRefreshView.OnRefreshListener, View.OnTouchListener {

	private SearchView searchView;
	/**
	 * Text the loader filters on; null or empty means no filter. It is read only when the loader
	 * is created, so every change must be followed by restartLoaders().
	 */
	private String mCurrentSearch;

	private CustomersAdapter mAdapter;

	/**
	 * Stays 0 until a row is tapped, is restored from saved state, and is passed to the adapter
	 * each time it changes.
	 */
	private long mSelectedCustomerId = 0;

	/**
	 * Fast scrolling turns on only above this count: 100 clients leave it off, 101 turn it on.
	 */
	private static final int ITEMS_COUNT_FOR_FAST_SCROLLING = 100;
	private View mSearchOnServer;
	private ProgressBar searchProgress;
	/**
	 * Set by searchOnServer and cleared on every text change, so an empty result shows the
	 * server-empty message only after a server search for the current text.
	 */
	private boolean mDidSearchOnServer;
	private int mSavedListPosition = 0;

	@InjectView(R.id.list)
	private ListView mListView;
	@InjectView(R.id.empty)
	private View mEmpty;
	@InjectView(R.id.list_empty)
	private LinearLayout mListEmpty;
	@InjectView(R.id.list_empty_description)
	private TextView mListEmptyDescription;
	@InjectView(R.id.progress_container)
	private View mLoadingProgress;
	@InjectView(R.id.pull_to_refresh)
	private PullToRefreshView mPullToRefreshView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle("Clients");
	}

	@Override
	public void onClick(View v) {
		// Resubmitting the current query with submit set to true routes through onQueryTextSubmit,
		// so the footer button and the keyboard's search key share one path.
		if (v.getId() == R.id.continue_search) {
			EventLogger logger = EventLogger.INSTANCE;
			String handle = logger.interaction("ClientSearch");
			if (searchView != null) {
				searchView.setQuery(searchView.getQuery(), true);
			}
			logger.endInteraction(handle);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<List<Client>> onCreateLoader(int id, Bundle args) {
		return new ClientsLoader(getActivity(), mCurrentSearch);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		searchView = new SearchView(
				getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setQueryHint("Search");

		MenuItem searchItem = menu.add(Menu.NONE, 0, 2, "Search");
		searchItem.setIcon(R.drawable.abs__ic_search);
		searchItem.setActionView(searchView);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing the search clears the filter and reloads the full list.
						mCurrentSearch = null;
						restartLoaders();
						return true;
					}
				});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				searchOnServer(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Re-enables the footer button that searchOnServer disabled.
				mSearchOnServer.setEnabled(true);
				// The server-search button needs at least two characters and no server search in
				// progress: "a" hides it, while "ab" shows it if the spinner is gone.
				if (TextUtils.isEmpty(newText) || newText.length() <= 1 || searchProgress.getVisibility() != View.GONE)
					mSearchOnServer.setVisibility(View.GONE);
				else mSearchOnServer.setVisibility(View.VISIBLE);
				mDidSearchOnServer = false;
				mCurrentSearch = newText;
				restartLoaders();
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.customers_list_main, container, false);
	}

	/**
	 * Empty on purpose; lists are filled by the private fillData(List) from onLoadFinished.
	 */
	@Override
	public void fillData() {
	}

	@Override
	public void initLoaders() {
		if (isAdded()) {
			// This id must match the one in restartLoaders. initLoader keeps an existing loader,
			// so a reattached fragment gets its cached result back.
			getLoaderManager().initLoader(-2122956171, null, this);
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		EventLogger logger = EventLogger.INSTANCE;
		String handle = logger.interaction("ClientSelected");
		Client customer = mAdapter.getItem(position);
		if (customer != null) {
			mSelectedCustomerId = customer.getId();
			mAdapter.setSelectedCustomerId(mSelectedCustomerId);
		   	showCustomerDetails(mSelectedCustomerId);
		}
		logger.endInteraction(handle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_client:
			EventLogger logger = EventLogger.INSTANCE;
			String handle = logger.interaction("AddClient");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_INSERT);
			// Opens the insert screen with the client URI built for id 0.
			intent.setData(DefaultContract.Client.buildUriForId(0L));
			startActivity(intent);
			logger.endInteraction(handle);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here and reapplied in onResume and fillData, so coming back keeps the scroll
		// place.
		mSavedListPosition = mListView.getFirstVisiblePosition();
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onRefresh() {
		// The action's completion listener restarts the loader whatever the result, so the list is
		// reloaded after a failed refresh too. onLoadFinished then ends the pull-to-refresh
		// indicator.
		BaseAction action = new RetrieveClientsAction();
		action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
			
			@Override
			public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
				restartLoaders();
			}
		});
		action.dispatchAction();
	}

	@Override
	public void onLoaderReset(Loader<List<Client>> loader) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true also matches URIs below the client content URI, such as single-client URIs.
		getActivity().getContentResolver().registerContentObserver(
				DefaultContract.Client.CONTENT_URI, true, observer);
		restartLoaders();
        // Runs before the restarted loader delivers; fillData applies the same position again once
        // the data arrives.
        mListView.setSelection(mSavedListPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putInt("list_position",
					mListView.getFirstVisiblePosition());
			outState.putLong("customerid", mSelectedCustomerId);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.INSTANCE.recordLifecycle("CustomersListFragment (Clients)",
				"Started");
	}

	@Override
	public void onStop() {
		super.onStop();
		EventLogger.INSTANCE.recordLifecycle("CustomersListFragment (Clients)",
				"Stopped");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return PullToRefreshUtils.onTouch(v, event, mPullToRefreshView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The footer holds the server-search button and its spinner. It is added before
		// setAdapter, which older ListView versions require.
		View load_more = View.inflate(getActivity(), R.layout.client_load_more,
				null);
		searchProgress = (ProgressBar) load_more.findViewById(R.id.progress);
		mSearchOnServer = load_more.findViewById(R.id.continue_search);
		mSearchOnServer.setOnClickListener(this);
		searchProgress.setVisibility(View.GONE);
		mSearchOnServer.setVisibility(View.GONE);
		mListView.addFooterView(load_more);
		// Until the first load finishes, the empty area shows the loading progress instead of the
		// empty message.
		mEmpty.setVisibility(View.VISIBLE);
		mListEmpty.setVisibility(View.GONE);
		mLoadingProgress.setVisibility(View.VISIBLE);
		mAdapter = new CustomersAdapter(getActivity(),
				new ArrayList<Client>());
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnTouchListener(this);
		// A recreated fragment takes back its selection and scroll position. onResume then applies
		// the position.
		if (savedInstanceState != null) {
			mSelectedCustomerId = savedInstanceState.getLong("customerid");
			mSavedListPosition = savedInstanceState.getInt("list_position");
			mAdapter.setSelectedCustomerId(mSelectedCustomerId);
		}
		
		mPullToRefreshView.setOnRefreshListener(this);
	}

	private void fillData(List<Client> data) {
		if (data == null) return;
		// Only a non-zero position is saved. A list that snapped back to the top after a reload
		// therefore doesn't overwrite the saved place: scrolled to 40 stores 40, while 0 keeps the
		// earlier value.
		if (mListView.getFirstVisiblePosition() != 0)
			mSavedListPosition = mListView.getFirstVisiblePosition();
		mAdapter.changeItems(data);
		mAdapter.notifyDataSetChanged();
		if (data.size() > 0) {
			mEmpty.setVisibility(View.GONE);
			mListView.setFastScrollEnabled(data.size() > ITEMS_COUNT_FOR_FAST_SCROLLING);
			mListView.setSelection(mSavedListPosition);
		} else {
			mEmpty.setVisibility(View.VISIBLE);
			mListEmpty.setVisibility(View.VISIBLE);
			mLoadingProgress.setVisibility(View.GONE);
			// Three empty messages. Without search text it says the list is empty. After a server
			// search it says the server found nothing. After only a local search it offers the
			// server-search button.
			if (!TextUtils.isEmpty(mCurrentSearch)) {
				if (mDidSearchOnServer) {
				    mListEmptyDescription
					    .setText(R.string.customers_server_search_empty);
				    mSearchOnServer.setVisibility(View.GONE);
				} else {
				    mSearchOnServer.setVisibility(View.VISIBLE);
				    mListEmptyDescription
					    .setText(R.string.customers_local_search_empty);
				}
			} else {
				mSearchOnServer.setVisibility(View.GONE);
				mListEmptyDescription
						.setText(R.string.customers_list_empty);
			}
		}
	}

	/**
	 * The handler on the main looper makes onChange run on the UI thread, where the loader is
	 * restarted.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(
			Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			restartLoaders();
		};
	};

	@Override
	public void onLoadFinished(Loader<List<Client>> loader, List<Client> data) {
		fillData(data);
		// Runs after every load, including loads started by typing or by the observer, not only
		// after a pull-to-refresh.
		mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources()
				.getDrawable(R.drawable.ic_action_done), getString(R.string.clients_refreshed), 3000L);
	}

	private void restartLoaders() {
		// The guard skips restarts when the fragment isn't attached, as can happen when observer
		// or action callbacks arrive late.
		if (isAdded()) {
			getLoaderManager().restartLoader(-2122956171, null, this);
		}
	}

	private void searchOnServer(String currentSearch) {
		searchProgress.setVisibility(View.VISIBLE);
		mSearchOnServer.setEnabled(false);
		mSearchOnServer.setVisibility(View.GONE);
		mDidSearchOnServer = true;
		HashMap<String, String> options = new HashMap<String, String>();
		// The server filters through a "where" option built from the search text by
		// ClientRequest.search.
		options.put("where",
				ClientRequest.search(currentSearch));
		try {
			GeoopSession.getApiService().getClientsEndpoint()
					.getAll(options, new Callback<EndpointResponse<Client>>() {

						@Override
						public void success(EndpointResponse<Client> result,
								Response response) {
							try {
								// This call passes the response to the database factory. If that
								// changes data under the client URI, the observer restarts the
								// loader, and the loader delivers the results.
								GeoopApplication.dbFactory.handleApiResponse(result, null);
							} catch (Exception e) {
								Ln.e(e);
							} finally {
								// Both callbacks hide the spinner in finally, so a failed handler
								// still ends the progress state.
								searchProgress.setVisibility(View.GONE);
								// The activity can be gone by the time the asynchronous callback
								// arrives, hence the null check.
								if (getSherlockActivity() != null)
								getSherlockActivity()
										.setProgressBarIndeterminateVisibility(
												false);
							}

						}

						@Override
						public void failure(RetrofitError error) {
							try {
								GeoopApplication.dbFactory.handleRetrofitError(error);
							} catch (Exception e) {
								Ln.e(e);
							} finally {
								if (getSherlockActivity() != null)
								getSherlockActivity()
										.setProgressBarIndeterminateVisibility(
												false);
								searchProgress.setVisibility(View.GONE);
							}
						}
					});
		} catch (Throwable e) {
			Ln.e(e);
		}
		// The activity's indeterminate progress is turned on after the request is made. Both
		// callbacks turn it off again.
		getSherlockActivity().setProgressBarIndeterminateVisibility(true);
	}

	private void showCustomerDetails(long id) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// Sends a view intent with the client URI and the category that UIUtil picks for this
		// activity.
		intent.addCategory(UIUtil.getIntentCategory(getActivity()));
		intent.setData(DefaultContract.Client.buildUriForId(id));
		startActivity(intent);
	}
}
