/*
 * Shows a dialog listing clients from a loader that is rebuilt with the current search text, and
 * lets the user filter, search the server, add a client, or pick one. Each edit stores the filter
 * and restarts the loader. onLoadFinished swaps the adapter items and picks which empty message
 * and server-search footer to show. A server search hands its response to the shared db factory
 * and only hides its spinner, so the list changes only when the loader reruns, for example when
 * the content observer, registered while resumed, reports a change under the client URI.
 */
package com.jalvatra.geoopmobee.customers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ClientsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.customers.adapters.CustomersAdapter;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Loader callbacks and footer clicks both update the same view fields, so every view must be bound
 * in onViewCreated before the first load or click arrives.
 */
public class CustomersListDialogFragment extends RoboSherlockDialogFragment implements LoaderManager.LoaderCallbacks<List<Client>>, View.OnClickListener{

	
	@InjectView(R.id.empty)
	private View mEmpty;
	
	@InjectView(R.id.list)
	private ListView mListView;
	
	@InjectView(R.id.list_empty)
	private View mListEmpty;

	@InjectView(R.id.list_empty_description)
	private TextView mListEmptyDescription;
	
	@InjectView(R.id.progress_container)
	private View mLoadingProgress;

	private CustomersAdapter mAdapter;

    private EditText mSearchField;
    private ProgressBar mSearchProgress;
    private TextView mEmptySearch;
    private View mHiddenFocus;
    private View mNoResult;
    /**
     * Read by onCreateLoader when a loader is built, so it must be updated before restartLoader is
     * called; an empty value means no filter and also allows the saved scroll position to be
     * restored.
     */
    private String mSearchFilter = "";
    private View mSearchOnServer;
    /**
     * Footer spinner shown during a server search; afterTextChanged checks its visibility so the
     * server-search footer is not offered again while a request is running.
     */
    private ProgressBar searchProgress;
    
    /**
     * First visible row, saved in onPause and onSaveInstanceState and restored in onResume and
     * after unfiltered loads.
     */
    private int mSavedListPosition = 0;
    private static final String SELECTED_CUSTOMER = "selected-customer";
    /**
     * Chooses between the server-empty and local-empty messages when a filtered load returns
     * nothing.
     */
    private boolean mDidSearchOnServer;
    /**
     * When null, tapping a row opens that client's view screen instead of reporting the selection
     * and dismissing.
     */
    private OnCustomerSelectedListener mListener;
    

	public static CustomersListDialogFragment newInstance(long selectedCustomerId) {
		Bundle args = new Bundle();
		args.putLong(SELECTED_CUSTOMER, selectedCustomerId);
		CustomersListDialogFragment frag = new CustomersListDialogFragment();
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Sends an insert intent on the client URI built for id 0, leaving creation to whichever
	 * activity handles that action.
	 */
	private void addClient() {
		Intent i = new Intent();
        i.setAction(Intent.ACTION_INSERT);
        i.setData(DefaultContract.Client.buildUriForId(0));
        startActivity(i);
	}
	
	/**
	 * onViewCreated calls this before setAdapter, because ListView on older platform versions
	 * rejects footers added after the adapter is set. The server-search footer starts hidden and
	 * is revealed by afterTextChanged or onLoadFinished.
	 */
	private void addFooters() {
		View searchFooter = View.inflate(getActivity(), R.layout.client_load_more, null);
		searchProgress = (ProgressBar) searchFooter.findViewById(R.id.progress);
		mSearchOnServer = searchFooter.findViewById(R.id.continue_search);
		mSearchOnServer.setOnClickListener(this);
		searchProgress.setVisibility(View.GONE);
		mSearchOnServer.setVisibility(View.GONE);
		mListView.addFooterView(searchFooter);
		Permissions p = GeoopSession.getInstance().getLoggedUser().getPermissions();
		// Null permissions are treated as allowing the add-client footer.
		if (p == null || p.getCanAddClients()) {
			View addClientFooter = View.inflate(getActivity(), R.layout.new_client , null);
			addClientFooter.findViewById(R.id.add_client).setOnClickListener(this);
			mListView.addFooterView(addClientFooter);
		}
	}

    /**
     * The isAdded guard stops the observer or text watcher from touching the LoaderManager after
     * detach. Restarting with a fixed id discards the previous loader, so typing "ab" quickly runs
     * two restarts and only the loader built with "ab" delivers.
     */
    private void restartLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(-2122956171,
                    null, CustomersListDialogFragment.this);
        }
    }
    
    /**
     * The footer is hidden and disabled here and nothing in this method shows it again; it
     * reappears only after the filter text changes.
     */
    private void searchOnServer(String filter) {
        searchProgress.setVisibility(View.VISIBLE);
        mSearchOnServer.setEnabled(false);
        mSearchOnServer.setVisibility(View.GONE);

        // Set before the request and cleared when the filter text changes. After a server search for
        // the current filter, an empty result shows the server-empty message instead of offering
        // the server search again.
        mDidSearchOnServer = true;
        Map<String, String> customerFilterMap = new HashMap<String, String>();
        customerFilterMap.put("where", ClientRequest.search(filter));
        try {
            // Both callbacks hide the footer spinner in finally, so the spinner clears even when
            // handling the response throws; the activity may be null if the fragment was detached
            // meanwhile.
            GeoopSession.getApiService().getClientsEndpoint().getAll(customerFilterMap, new Callback<EndpointResponse<Client>>() {
                @Override
                public void failure(RetrofitError arg0) {
                    Activity a = getSherlockActivity();
                    try {
                        GeoopApplication.dbFactory.handleRetrofitError(arg0);
                    } catch (Exception e) {
                        Ln.e(e);
                    } finally {
                        searchProgress.setVisibility(View.GONE);
                        if (a != null) {
                        	a.setProgressBarIndeterminateVisibility(false);
                        }
                    }

                }
                @Override
                public void success(EndpointResponse<Client> arg0, Response arg1) {
                    Activity a = getSherlockActivity();
                    try {
                    GeoopApplication.dbFactory.handleApiResponse(arg0, null);
                    } catch (Exception e) {
                        Ln.e(e);
                    } finally {
                        searchProgress.setVisibility(View.GONE);
                        if (a != null) {
                        	a.setProgressBarIndeterminateVisibility(false);
                        }
                    }

                }
            });
        } catch (Throwable e) {
            Ln.e(e);
        }
    }
	
	 /**
     * Sets up the search view for the clients
     */
    private void setUpSearchView(View v) {
        // A ViewStub can be inflated only once, so this must run once per created view.
        ViewStub stub = (ViewStub) v.findViewById(R.id.searchViewStub);
        View searchView = stub.inflate();
        mSearchField = (EditText) searchView.findViewById(R.id.searchText);
        mEmptySearch = (TextView) searchView.findViewById(R.id.empty_search);
        mSearchProgress = (ProgressBar) searchView.findViewById(R.id.searchProgress);
        mHiddenFocus = searchView.findViewById(R.id.hidden_button);
        mNoResult = searchView.findViewById(R.id.searchNoResult);
        mNoResult.setVisibility(View.GONE);
        mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 // Runs on every edit, including clearing the field, and always ends by restarting
				 // the loader with the new text.
				 mSearchFilter = s.toString();
                 // A new filter has not been searched on the server yet, so the next empty result
                 // offers the server search again.
                 mDidSearchOnServer = false;
                 mSearchOnServer.setEnabled(true);
                 if(!TextUtils.isEmpty(mSearchFilter) && searchProgress.getVisibility() == View.GONE) {
                     mSearchOnServer.setVisibility(View.VISIBLE);
                 } else {
                     mSearchOnServer.setVisibility(View.GONE);
                 }
                 mNoResult.setVisibility(View.GONE);
                 // This spinner stays visible until onLoadFinished hides it.
                 if(!TextUtils.isEmpty(mSearchFilter)) {
                     mSearchProgress.setVisibility(View.VISIBLE);
                 }
                 restartLoader();
			}
		});
        // On Done the keyboard is hidden and focus moves to a hidden view. If the empty-search
        // message is showing, the text is cleared, which fires afterTextChanged and reloads the
        // unfiltered list. Returning false leaves the default editor handling in place.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                    mHiddenFocus.requestFocus();
                    if(mEmptySearch.getVisibility() == View.VISIBLE) {
                        mSearchField.setText("");
                    }
                }
                return false;
            }
        });
     }

	/**
	 * Only resets the stored filter; the text box is untouched and the list changes only on the
	 * next loader restart.
	 */
	public void clearSearch() {
		mSearchFilter = "";		
	}
	
	@Override
	public void onClick(View v) {
		// Both footer buttons are routed here, and each action is wrapped in an interaction and
		// endInteraction pair for event logging.
		switch (v.getId()) {
			case R.id.add_client:
				String categoryId = EventLogger.INSTANCE.interaction("AddClient");
				addClient();
				EventLogger.INSTANCE.endInteraction(categoryId);
				break;
				
			case R.id.continue_search:
				categoryId = EventLogger.INSTANCE.interaction("ContinueSearchClient");
	            CharSequence filter = mSearchField.getText();
	            if (filter != null) {
	                searchOnServer(filter.toString());
	            }
	    		EventLogger.INSTANCE.endInteraction(categoryId);
	            break;
	            
	        // Clicks from any other view are ignored.
	        default:
	        	
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  // Only the scroll position survives recreation; the filter starts empty again.
		  if (savedInstanceState != null) {
			  mSavedListPosition = savedInstanceState.getInt("list_position");	
		  }
	}
	
	@Override
	public Loader<List<Client>> onCreateLoader(int arg0, Bundle arg1) {
        // Ignores the id and args and captures the filter at creation time, which is why edits
        // restart rather than reuse the loader.
        return new ClientsLoader(getActivity(), mSearchFilter);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customers_list_main, container, false);
        getDialog().setTitle("Select Client");
        return view;
	}

	/**
	 * Nothing is released, so the adapter keeps its last items.
	 */
	@Override
	public void onLoaderReset(Loader<List<Client>> arg0) {		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		// Unregistering here stops content changes from restarting the loader while the fragment
		// is paused.
		getActivity().getContentResolver().unregisterContentObserver(observer);
		mSavedListPosition = mListView.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Passing true also reports changes to URIs below the client content URI, such as
        // single-client URIs.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Client.CONTENT_URI, true, observer);
        mListView.setSelection(mSavedListPosition);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("list_position", mListView.getFirstVisiblePosition());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 	
		super.onViewCreated(view, savedInstanceState);
		setUpSearchView(view);
		addFooters();
		mEmpty.setVisibility(View.VISIBLE);
		mListEmpty.setVisibility(View.GONE);
		mLoadingProgress.setVisibility(View.VISIBLE);
        mAdapter = new CustomersAdapter(getActivity(), new ArrayList<Client>());
		mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            	
    			String categoryId = EventLogger.INSTANCE.interaction("ClientSelected");

            	// With a listener the choice is reported and the dialog closes; otherwise a view
            	// intent for the client's URI is started, with a category chosen by UIUtil for the
            	// current activity.
            	Client c = (Client) mAdapter.getItem(i);
            	if (mListener != null)  {
            		mListener.onCustomerSelected(c);
            		dismiss();
            	} else {
	                if(c != null) {
	                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.addCategory(UIUtil.getIntentCategory(getActivity()));
	                    intent.setData(DefaultContract.Client.buildUriForId(c.getId()));
	                    startActivity(intent);
	                }
            	}
    			EventLogger.INSTANCE.endInteraction(categoryId);
            }
        });
		restartLoader();
	}
	
    /**
     * The Handler on the main looper makes onChange run on the UI thread, where restartLoader may
     * touch the LoaderManager.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoader();
        }
    };

	/**
	 * Must be set before the user taps a row; otherwise rows open the client view screen.
	 */
	public void setOnCustomerSelectedListener(OnCustomerSelectedListener mListener) {
		this.mListener = mListener;
	}	
	
	
	@Override
	public void onLoadFinished(Loader<List<Client>> arg0, List<Client> customers) {
	    // Loads can arrive after detach, when the views may no longer be valid.
	    if(isAdded()) {
	        mSearchProgress.setVisibility(View.GONE);
            if(customers != null && customers.size() > 0) {
                    mEmpty.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.changeItems(customers);
                    mEmptySearch.setVisibility(View.GONE);
                    // Fast scroll is enabled only above 100 items, so 101 clients enable it and
                    // 100 do not.
                    mListView.setFastScrollEnabled(customers.size()  > 100 ? true : false);
                    // With a filter the row numbers no longer match the saved position, so it is
                    // restored only for the full list.
                    if (mSearchFilter.length() == 0) {
                    	mListView.setSelection(mSavedListPosition);
                    }
            }  else {
                // An empty result picks one of three messages: server-empty if the current text
                // was already searched on the server, local-empty with the server-search footer
                // offered if not, or plain empty when there is no filter text.
                mAdapter.changeItems(new ArrayList<Client>());
                mEmpty.setVisibility(View.VISIBLE);
                mListEmpty.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                CharSequence filter = mSearchField.getText();
                if(filter != null && !TextUtils.isEmpty(filter.toString())) {
                    if (mDidSearchOnServer) {
                        mListEmptyDescription.setText(R.string.customers_server_search_empty);
                    	mSearchOnServer.setVisibility(View.GONE);
                    } else {
                    	mSearchOnServer.setVisibility(View.VISIBLE);
                        mListEmptyDescription.setText(R.string.customers_local_search_empty);
                    }
                } else {
                	mSearchOnServer.setVisibility(View.GONE);
                    mListEmptyDescription.setText(R.string.customers_list_empty);
                }
            }
	    }
	}
	
	/**
	 * Interface for listening to customer selection
	 * 
	 */
	public interface OnCustomerSelectedListener {
		/**
		 * Called on the UI thread when a row is tapped, just before the dialog dismisses itself.
		 */
		public void onCustomerSelected(Client c);
	}	
	
}
