/*
 * Loads visits into a current and a past list through two loaders and keeps the tabs, empty views
 * and pull-to-refresh in step with the results. onCreate creates both adapters and starts the
 * loaders. onViewCreated wires the listeners and adapters, and onActivityCreated restores and
 * applies the selected tab. Each query is built in onCreateLoaderStatic from today's morning date
 * and the shared JobsFilter. Results pass through onLoadFinished into scheduleLoaderStuff, which
 * swaps the items, keeps the scroll position and sets the empty, loading and reason views. Content
 * changes, filter changes and pull-to-refresh all restart both loaders.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.VisitsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.JobScheduleFilterDialog;
import com.jalvatra.geoopmobee.job.adapter.JobsScheduleAdapter;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.sectionlist.SectionsListView;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.PullToRefreshView;
import com.solvolix.android.ui.ScrollableHeader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Shows visits as two lists, current and past, each filled by its own loader and switched with
 * tabs. Only the list of the selected tab is visible; both adapters receive loader results.
 */
public class JobsScheduleFragment extends GpFragment
                        implements LoaderManager.LoaderCallbacks<List<Visit>>, AdapterView.OnItemClickListener, View.OnClickListener, JobsFilter.OnVisitFilterChangedListener, PullToRefreshView.OnRefreshListener, View.OnTouchListener{
	
		/**
		 * Tab indices stored in the tab field, saved under "tab" in the instance state, and passed
		 * to mScrollHeader as the position to snap to.
		 */
		private static final int CURRENT_TAB_SELECTED = 0;
		private static final int PAST_TAB_SELECTED = 1;
		@InjectView(R.id.current_list) private SectionsListView mCurrentList;
		@InjectView(R.id.current_list_empty) private View currentListEmptyView;
		@InjectView(R.id.current_list_loading_container) private View currentListLoading;
		@InjectView(R.id.current_tab) private View mCurrentTab;
		@InjectView(R.id.current_title) private TextView mCurrentTitle;
		@InjectView(R.id.current_list_no_visits_reason) private TextView noCurrentVisitsReason;
		
		@InjectView(R.id.past_list) private SectionsListView mPastList;	
		@InjectView(R.id.past_list_empty) private View pastListEmptyView;
		@InjectView(R.id.past_list_loading_container) private View pastListLoading;
		@InjectView(R.id.past_tab) private View mPastTab;
		@InjectView(R.id.past_title) private TextView mPastTitle;
		@InjectView(R.id.past_list_no_visits_reason) private TextView noPastVisitsReason;
		@InjectView(R.id.filter) private View mFilter;
		@InjectView(R.id.schedule_current_filter) private TextView scheduleCurrentFilter;
		@InjectView(R.id.scroll_header) private ScrollableHeader mScrollHeader;
		@InjectView(R.id.pull_to_refresh) private PullToRefreshView mPullToRefreshView;
		@InjectView(R.id.outer_container) private LinearLayout outerContainer;
		
		/**
		 * Both adapters are created in onCreate, before any view exists, so loader results can be
		 * stored even while their list is hidden.
		 */
		private JobsScheduleAdapter mCurrentAdapter;
		/**
		 * The continue-search button in the past list's footer; setEmptyList also toggles it when
		 * either list is updated.
		 */
		private View mShowMore;
		private JobsScheduleAdapter mPastAdapter;
		/**
		 * The selected tab; onLoadFinished compares it to decide whether a result updates the
		 * visible list or only its adapter.
		 */
		private int tab = CURRENT_TAB_SELECTED;
		/**
		 * Snapshot of the three display preferences; onResume compares it with the stored values
		 * to detect a change.
		 */
		private boolean mCurrShowJobStatusOnSchedule = false;
		private boolean mCurrShowClientNameOnSchedule = false;
		private boolean mCurrShowStaffIconOnSchedule = false;
		/**
		 * Set true once that loader delivers a non-null result; tabSelected passes its negation so
		 * a list still waiting shows the loading view rather than the no-visits reason.
		 */
		private boolean mCurrentLoaded = false;
		private boolean mPastLoaded = false;
		
		public static void setReloadListBecauseItEditedAJob() {
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
			setHasOptionsMenu(true);
			
			Resources r = getResources();
			
			// The same keys and defaults are read in onResume and onPause; they must stay
			// identical or onResume would see a change on every resume.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
			mCurrShowJobStatusOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
			mCurrShowClientNameOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
			mCurrShowStaffIconOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The current adapter is built with 1 and the past adapter with -1 as the last
			// argument; both start empty until a loader delivers.
			mCurrentAdapter = new JobsScheduleAdapter(getActivity(),R.layout.jobs_schedule_row, new ArrayList<Visit>(), 1);
			mPastAdapter = new JobsScheduleAdapter(getActivity(),R.layout.jobs_schedule_row, new ArrayList<Visit>(), -1);
			// initLoader reuses loaders that already exist under these ids, so a re-created
			// fragment gets the last result again instead of running a new query.
			initLoaderOnCreate();
			

		}		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// attachToRoot is false because the fragment machinery adds the returned view to the
			// container.
			View view = inflater.inflate(R.layout.jobs_schedule_fragment,
					container, false);

			return view;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Each list uses this fragment for item clicks and touches; onTouch receives the list
			// as its view.
			mCurrentList.setOnItemClickListener(this);
			mCurrentList.setOnTouchListener(this);
			mPastList.setOnItemClickListener(this);
			mPastList.setOnTouchListener(this);
			mCurrentTab.setOnClickListener(this);
			mPastTab.setOnClickListener(this);
			mFilter.setOnClickListener(this);
			
			mCurrentAdapter.setShowJobStatusOnSchedule(mCurrShowJobStatusOnSchedule);
			mCurrentAdapter.setShowClientNameOnSchedule(mCurrShowClientNameOnSchedule);
			mCurrentAdapter.setShowStaffIconOnSchedule(mCurrShowStaffIconOnSchedule);
			mCurrentList.setAdapter(mCurrentAdapter);
			mCurrentList.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.jobs_schedule_section, mCurrentList, false));
			
			mPastAdapter.setShowJobStatusOnSchedule(mCurrShowJobStatusOnSchedule);
			mPastAdapter.setShowClientNameOnSchedule(mCurrShowClientNameOnSchedule);
			mPastAdapter.setShowStaffIconOnSchedule(mCurrShowStaffIconOnSchedule);
			
			// The footer is added before setAdapter because older ListView versions refuse
			// addFooterView once an adapter is set.
			LayoutInflater tehInflator = getLayoutInflater(null);
			View viewTeh = tehInflator.inflate(R.layout.load_more_from_server, null);
			mShowMore= viewTeh.findViewById(R.id.continue_search);
			mShowMore.setOnClickListener(this);
			mPastList.addFooterView(viewTeh);
			
			View loaderView = getLayoutInflater(null).inflate(R.layout.loading_more, null);
			loaderView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			mPastList.setLoadingView(loaderView);
			
			mPastList.setAdapter(mPastAdapter);
			mPastList.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.jobs_schedule_section, mPastList, false));
			
			
			// Writes the filter summary before any result arrives.
			fillData();

			Ln.d("onViewCreated");
			// With empty adapters, displayOnlyEmpty is true: the empty container and loading view
			// show and the reason text is hidden. Each showHide method hides the other list's
			// views, so the past call runs last and decides, until tabSelected runs again.
			scheduleLoaderStuff(mCurrentAdapter.getItems(), mCurrentList, mCurrentAdapter, true, mCurrentAdapter.getItems().size() <=0);
			scheduleLoaderStuff(mPastAdapter.getItems(), mPastList, mPastAdapter, false, mPastAdapter.getItems().size() <=0);
			mPullToRefreshView.setOnRefreshListener(this);
			
			// Without the visits permission the whole content is hidden; the loaders still run.
			if ((GeoopSession.getInstance() != null && 
				GeoopSession.getInstance().getLoggedUser() != null && 
				GeoopSession.getInstance().getLoggedUser().getPermissions() != null &&
				GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessVisits())) {
				outerContainer.setVisibility(View.VISIBLE);
			} else {
				outerContainer.setVisibility(View.GONE);
				GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
			}			
			
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Guards against the fragment having been removed before this callback.
			if(!isAdded())
				return;
			
			// Restores the tab saved by onSaveInstanceState; on a first start it stays
			// CURRENT_TAB_SELECTED.
			if (savedInstanceState != null)
				tab = savedInstanceState.getInt("tab");
			tabSelected(tab);			
	
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			getSherlockActivity().getSupportActionBar().setTitle("Schedule");
		}

		/**
		 * The handler is on the main looper, so onChange and the loader restart run on the UI
		 * thread.
		 */
		private final ContentObserver visitChangedObserver = new ContentObserver(  
		        new Handler(Looper.getMainLooper())) {  
		   @Override  
		   public void onChange(boolean selfChange) {  
			  foreceRestartLoaders();
		   }  
		  };		
		@Override
		public void onResume() {
			super.onResume();
			// The same observer is registered for visit, job and client URIs with descendants
			// included; a single unregister in onPause removes all three.
			getActivity().getContentResolver().registerContentObserver(DefaultContract.Visit.CONTENT_URI, true, visitChangedObserver);
			getActivity().getContentResolver().registerContentObserver(DefaultContract.Job.CONTENT_URI, true, visitChangedObserver);
			getActivity().getContentResolver().registerContentObserver(DefaultContract.Client.CONTENT_URI, true, visitChangedObserver);
			
			Resources r = getResources();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean showJobStatusOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
			boolean showClientnameOnShedule = sharedPref.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
			boolean showStaffIconOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));
			// Detaching runs onPause, which refreshes the snapshot, and attaching re-runs
			// onCreateView and onViewCreated, so the rebuilt view applies the new preferences to
			// both adapters.
			if (mCurrShowJobStatusOnSchedule != showJobStatusOnSchedule || mCurrShowClientNameOnSchedule != showClientnameOnShedule || mCurrShowStaffIconOnSchedule != showStaffIconOnSchedule) {
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			getActivity().getContentResolver().unregisterContentObserver(visitChangedObserver);
			Resources r = getResources();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Refreshed on every pause so the next onResume compares against the values in effect
			// when the screen was left.
			mCurrShowJobStatusOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowJobStatusOnSchedule), true);
			mCurrShowClientNameOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowClientNameOnSchedule), false);
			mCurrShowStaffIconOnSchedule = sharedPref.getBoolean(r.getString(R.string.keyShowStaffIconOnSchedule), r.getBoolean(R.bool.showStaffIconOnScheduleDefault));
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			if (outState != null)
				outState.putInt("tab", tab);
		}		
		
		public void tabSelected(int tab) {

			// Moves the scroll header to the tab's position before the colors and list visibility
			// are switched.
			mScrollHeader.onSnapToSelection(tab, 1000);
			switch (tab) {
			case CURRENT_TAB_SELECTED:
				mCurrentTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
				mCurrentTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
				mPastTab.setBackgroundResource(0);
				mPastTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
				
				mPastList.setVisibility(View.GONE);
				mCurrentList.setVisibility(View.VISIBLE);
				
				// Example: loader done with 0 items gives the empty container and reason shown and
				// the loading view hidden; before the first result, the loading view shows instead
				// of the reason.
				scheduleLoaderStuff(mCurrentAdapter.getItems(), mCurrentList, mCurrentAdapter, true, !mCurrentLoaded);
				break;
			case PAST_TAB_SELECTED:
				
				mPastTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
				mPastTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
				mCurrentTab.setBackgroundResource(0);
				mCurrentTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
				
				
				mPastList.setVisibility(View.VISIBLE);
				mCurrentList.setVisibility(View.GONE);
				scheduleLoaderStuff(mPastAdapter.getItems(), mPastList, mPastAdapter, false, !mPastLoaded);
				break;
			default:
				break;
			}
			
		}
		
		@Override
			public void onCreateOptionsMenu(Menu menu,
					MenuInflater inflater) {
				
				inflater.inflate(R.menu.job_schedule_fragment, menu);
			}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			case R.id.map:
				showMap();
				return true;
			case R.id.sync:
				GeoopApplication.instance().requestImmediateBackgroundSync(true);
				Utils.say("Updating");
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		
		/**
		 * initLoader does not re-query loaders that already exist; use foreceRestartLoaders to
		 * discard results and query again.
		 */
		protected void restartLoaders() {
			if (isAdded()) 
				initLoaderOnCreate();
		}
		
		/**
		 * restartLoader drops the old loaders and builds new ones through onCreateLoader, so the
		 * current JobsFilter and today's date are read again.
		 */
		private void foreceRestartLoaders() {
			if (isAdded()){
				getLoaderManager().restartLoader(R.id.schedule_current_loader, null, this);
				getLoaderManager().restartLoader(R.id.schedule_past_loader, null, this);
			}
		}

		/**
		 * These resource ids serve both as loader ids and as the keys onCreateLoaderStatic
		 * switches on.
		 */
		protected void initLoaderOnCreate() {
			getLoaderManager().initLoader(R.id.schedule_current_loader, null, this);
			getLoaderManager().initLoader(R.id.schedule_past_loader, null, this);
		}
				
		/** returns a loader that can be used by other Views as well */
		public static Loader<List<Visit>> onCreateLoaderStatic(Context activity,
				int id) {
			// Static so other views can reuse the same queries; the loader is created first so it
			// can be returned even when building the query fails.
			VisitsLoader visitLoader = new VisitsLoader(activity);
			try {
				QueryBuilder<Visit, Long> builder = GeoopApplication.dbFactory
						.getVisitsRepository().queryBuilder();
				DateTime todaysDate = Utils.getTodayMorningDate();
				Where<Visit, Long> where = builder.where();
				// Counts the user clauses pushed for the OR; it starts at 1 for the user "-1"
				// clause that is always added.
				int numberOfStatemnets = 1;
				/** body of the query **/
				switch (id) {
				// Current list: visits ending after this morning, earliest start first. A visit
				// that started yesterday and ends today at noon also starts before this morning,
				// so it shows in both lists.
				case R.id.schedule_current_loader:
					where.gt("endTime", todaysDate.toDate());
					builder.orderBy("startTime", true);
					break;
				// Past list: visits starting before this morning, most recent first.
				case R.id.schedule_past_loader:
					where.lt("startTime", todaysDate.toDate());
					builder.orderBy("startTime", false);
					break;
				default:
					// An unknown id reaches the catch below, and the loader is returned without a
					// builder.
					throw new Exception("error no id found");
				}
				where.eq("user", "-1");
				// The filter is read only here, when a loader is created, so a filter change needs
				// a loader restart, which onFilterChanged does.
				JobsFilter visitFilter = JobsFilter.getInstance();
				/***
				 * now if the user wants to see my visits as well add here, or
				 * if he want's to see the unAssigned adds here..
				 ***/
				if (visitFilter.isShowingMyVisits()) {
					// Each enabled option pushes one clause and adds one to the count. Example: my
					// visits plus unassigned gives 1 + 1 + 1 = 3, so or(3) joins the "-1" clause,
					// the user-id clause and the null-user clause.
					numberOfStatemnets += 1;
					where.eq("user", GeoopSession.getUserId());
				}
				if (visitFilter.isShowingEveryOneVisits()) {
					numberOfStatemnets += 1;
					where.isNotNull("user");
				}
				if (visitFilter.isShowingUnassignedVisits()) {
					numberOfStatemnets += 1;
					where.isNull("user");
				}
				// Matches visits whose user is one of the ids the filter holds.
				if (JobsFilter.getInstance().isShowingVistsForUsersIds()) {
					where.in("user",JobsFilter.getInstance().getShowVisistForUsers());
					numberOfStatemnets += 1;
				}

				// now create our OR
				where.or(numberOfStatemnets);
				// now that we have assigned users , we need to make sure for non
				// deleted jobs
				where.eq("deleted", false);
				where.and(3);
				/** assemble and return the loader **/
				builder.setWhere(where);
				// ORMLite's Where joins the last clauses it holds, so and(3) joins the date
				// clause, the OR group and the deleted flag into the final condition.
				visitLoader.setBuilder(builder);
				return visitLoader;
			} catch (Exception e) {
				// Any failure is logged and reported, and the loader is still returned below.
				GeoopApplication.getBugTraker().logAndSendError(e);
			}
			return visitLoader;
		}

		@Override
		public Loader<List<Visit>> onCreateLoader(int id, Bundle args) {
			// Both loader ids go through the shared static builder.
			return onCreateLoaderStatic(getActivity(), id);
		}
		
		/**
		 * Remembers the first visible position and the top child's pixel offset before swapping
		 * items, then restores them so a reload does not jump the scroll. When the fragment is not
		 * added, only the swap happens.
		 */
		private synchronized void scheduleLoaderStuff(List<Visit> visits, ListView sectList, JobsScheduleAdapter adapter, boolean current, boolean displayOnlyEmpty) {
			if(visits==null)
				return;
			int index = 0, top =0; 
			
			if(isAdded()) {
				setEmptyList(current, visits.size(), displayOnlyEmpty);
				if (sectList.getChildCount() > 0) {
	                index = sectList.getFirstVisiblePosition();
	                top = sectList.getChildAt(0).getTop();
	            }
			}
			adapter.swapItems(visits);
			if(isAdded()) {
				sectList.setSelectionFromTop(index, top);
				if (sectList == mPastList) {
					// For the past list this overrides the button visibility setEmptyList just
					// set, and hides it once the adapter reports true.
					mShowMore.setVisibility(mPastAdapter.isAlreadyCalledMayHaveMorePages() ? View.GONE : View.VISIBLE);
				}
			}
		}
		
		@Override
		public void onLoadFinished(Loader<List<Visit>> loader, List<Visit> visits) {
			// A null result changes neither adapter, but the filter summary below is still
			// refreshed.
			if(visits!=null) {
				// A result for the tab that is not selected is only stored in its adapter.
				// Switching tabs then shows whatever that adapter already holds.
				switch (loader.getId()) {
				case R.id.schedule_current_loader:
					Ln.d("onLoadFinished --> R.id.schedule_current_loader");
					// Recorded even when this tab is hidden, so switching to it later shows the
					// reason text rather than the loading view for an empty list.
					mCurrentLoaded = true;
					if (tab == CURRENT_TAB_SELECTED) {
						scheduleLoaderStuff(visits, mCurrentList, mCurrentAdapter, true, false);
						// Ends the pull-to-refresh indicator with a done icon and a message; only
						// the selected tab's result ends it.
						mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_done), getString(R.string.current_schedule_refreshed), 3000);
					} else {
						mCurrentAdapter.swapItems(visits);
					}
					break;
				case R.id.schedule_past_loader:
					Ln.d("onLoadFinished --> R.id.schedule_past_loader");
					mPastLoaded = true;
					if (tab == PAST_TAB_SELECTED) {
						scheduleLoaderStuff(visits, mPastList, mPastAdapter, false, false);
						mPullToRefreshView.refreshCompleted(GeoopApplication.instance().getResources().getDrawable(R.drawable.ic_action_done), getString(R.string.past_schedule_refreshed), 3000);
					} else {
						mPastAdapter.swapItems(visits);
					}
					break;
				}
			}
			fillData();
		}
		
		/**
		 * Example: 0 items with displayOnlyEmpty false shows the empty container and reason and
		 * hides the loading view; 5 items hide the empty container and loading view and show the
		 * continue button.
		 */
		private synchronized void setEmptyList(boolean current, int itemCount,
				boolean displayOnlyEmpty) {
			if (itemCount == 0) {
				mShowMore.setVisibility(View.GONE);
				showHideEmptyContainer(current, true);
				showHideLoadingView(current, displayOnlyEmpty);
				showHideReasonView(current, displayOnlyEmpty);
			} else {
				mShowMore.setVisibility(View.VISIBLE);
				showHideEmptyContainer(current, false);
				showHideLoadingView(current, false);
				showHideReasonView(current, displayOnlyEmpty);
			}
		}
		
		/**
		 * Always hides the other list's reason, so the list passed last decides what is visible.
		 */
		private void showHideReasonView(boolean current,
				boolean displayOnlyEmpty) {
			if (current) {
				noCurrentVisitsReason.setVisibility(displayOnlyEmpty ? View.GONE : View.VISIBLE);
				noPastVisitsReason.setVisibility(View.GONE);
			} else {
				noPastVisitsReason.setVisibility(displayOnlyEmpty ? View.GONE : View.VISIBLE);
				noCurrentVisitsReason.setVisibility(View.GONE);
			}
			
		}

		/**
		 * Same pattern as showHideReasonView: the other list's loading view is always hidden.
		 */
		private void showHideLoadingView(boolean current,
				boolean displayOnlyEmpty) {
			if (current) {
				currentListLoading.setVisibility(displayOnlyEmpty ? View.VISIBLE : View.GONE);
				pastListLoading.setVisibility(View.GONE);
			} else {
				pastListLoading.setVisibility(displayOnlyEmpty ? View.VISIBLE : View.GONE);
				currentListLoading.setVisibility(View.GONE);
			}
			
		}

		/**
		 * The other list's empty container is always hidden.
		 */
		private void showHideEmptyContainer(boolean current,
				boolean displayOnlyEmpty) {
			if (current) {
				currentListEmptyView.setVisibility(displayOnlyEmpty ? View.VISIBLE : View.GONE);
				pastListEmptyView.setVisibility(View.GONE);
			} else {
				pastListEmptyView.setVisibility(displayOnlyEmpty ? View.VISIBLE : View.GONE);
				currentListEmptyView.setVisibility(View.GONE);
			}
		}
		
		@Override
		public int getType() {
			return 0;
		}
		
		@Override
		public void initLoaders() {
		}
		
		@Override
		public void onLoaderReset(Loader<List<Visit>> loader) {
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			 // The row id is stored before the null checks, so it is saved even when nothing
			 // opens.
			 Preferences.setLong("visit_id", getActivity(), id);
			Visit visit = ((Visit) l.getAdapter().getItem(position));
			if (visit == null)
				return;
			Intent i = new Intent(Intent.ACTION_VIEW);
			if (visit.getJob() == null) {
				Utils.say("error job is null");
				return;
			}
			// Opens the visit's job through an ACTION_VIEW intent on its content URI, with the
			// category UIUtil returns, leaving the target screen to intent resolution.
			i.setData(DefaultContract.Job.buildUriForId(visit.getJob().getId()));
			i.addCategory(UIUtil.getIntentCategory(getActivity()));
			startActivity(i);
			
		}
		
		private void showMore() {
			
			// Hidden at once so the same page cannot be requested twice while it loads.
			mShowMore.setVisibility(View.GONE);
			mPastAdapter.getNextPage();
			Ln.d("Continue search on server was clicked");
			Ln.d("Adapter old count:"+ mPastAdapter.getCount());
			mPastAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					Ln.d("Adapter new count:"+ mPastAdapter.getCount());
				}
			});		
			
			// Re-applies the empty, loading and button states for both lists from what the
			// adapters hold now.
			scheduleLoaderStuff(mCurrentAdapter.getItems(), mCurrentList, mCurrentAdapter, true, mCurrentAdapter.getItems().size() <=0);
			scheduleLoaderStuff(mPastAdapter.getItems(), mPastList, mPastAdapter, false, mPastAdapter.getItems().size() <=0);
		}
		
		private void showScheduleFilter() {
			JobScheduleFilterDialog filterDialog = new JobScheduleFilterDialog();
			// Setting this fragment as listener routes a changed filter to onFilterChanged, which
			// re-queries both lists.
			filterDialog.setOnFilterChangedListener(this);
			DialogUtils.destroyAndShow(getFragmentManager(), filterDialog);
		}
		

		@Override
		public void fillData() {
			try {
				// Labels follow the same order of checks as the query in onCreateLoaderStatic;
				// explicit user ids show as "Others".
				JobsFilter visitFilter = JobsFilter.getInstance();
				List<String> filters = new ArrayList<String>();
				if (visitFilter.isShowingMyVisits())
					filters.add(getString(R.string.job_my));
				if (visitFilter.isShowingEveryOneVisits())
					filters.add(getString(R.string.job_everyone));
				if (visitFilter.isShowingUnassignedVisits())
					filters.add(getString(R.string.job_unassigned));
				if(visitFilter.isShowingVistsForUsersIds())
					filters.add("Others");
				scheduleCurrentFilter.setText("Showing: "
						+ Utils.join(filters, " + ", "None"));

			} catch (Exception e) {
				GeoopApplication.getBugTraker().logAndSendError(e);
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			
			Log.d("schedule", "onDestroyView");
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			Log.d("schedule", "onDestroy");
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			
			Log.d("schedule", "onDetach");
		}
		
	
		
		private void showMap() {
			
			Intent intent = new Intent(getActivity(), GPMapActivity.class);
			// The flag tells the map screen to show today's visits.
			intent.putExtra("SHOW_TODAYS_VISITS", true);
			
			startActivity(intent);
			
		}

		@Override
		public void onFilterChanged() {
			foreceRestartLoaders();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.continue_search:
				showMore();
				break;
			case R.id.filter:
				showScheduleFilter();
				break;
				
			case R.id.current_tab:
				tab = CURRENT_TAB_SELECTED;
				tabSelected(CURRENT_TAB_SELECTED);
				break;
				
			case R.id.past_tab:
				tab = PAST_TAB_SELECTED;
				tabSelected(PAST_TAB_SELECTED);
				break;
			default:
				break;
			}
		}
		@Override
		public void onRefresh() {
			// Asks for a background sync and re-queries the local data at once; the indicator
			// stops when the selected tab's loader finishes.
			GeoopApplication.instance().requestImmediateBackgroundSync(true);
			foreceRestartLoaders();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Example: with the first visible position at 3, or the top child scrolled above 0,
			// the pull-to-refresh view is told not to intercept this gesture, so the list scrolls.
			// Returning false leaves the event to the list itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            ListView lv = (ListView)v;
	            View child = lv.getChildAt(0);
	            boolean enable = (lv.getFirstVisiblePosition() == 0) && (child != null) && (child.getTop() == 0);
	            if (!enable)
	            	mPullToRefreshView.requestSingleDisallowInterceptTouchEvent(true);
			}
			return false;
		}
}
