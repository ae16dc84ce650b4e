/*
 * Builds and runs the app's navigation drawer, a list of header and line entries grouped under
 * jobs, people and settings, where each line carries an Intent whose data URI is looked up by its
 * localized title. Entries are filtered by the logged-in user's permissions and by the
 * "hasDemoData" preference. The list is built in onViewCreated and rebuilt by menuItemsChanged.
 * Counts beside entries come from a CountsLoader and are matched to entries by label. Content
 * observers registered in onResume restart that loader when notifications, jobs or recent jobs
 * change, at most once per second. A tap starts the entry's intent, or hands unavailability to
 * MainActivity, and then closes the drawer through the DrawerLayout given to setDrawerLayout.
 */
package com.jalvatra.geoopmobee.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.CountsLoader;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.AddJobActivity;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.preferences.GeoopPreferencesActivity;
import com.jalvatra.geoopmobee.preferences.GeoopSupportActivity;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.SlidingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class DrawerFragment extends RoboSherlockFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<HashMap<String, Long>>,
        SharedPreferences.OnSharedPreferenceChangeListener, SlidingView.onSlideListener {
    /**
     * Loader ID used by both initLoader and restartLoader, so a restart replaces the same counts
     * loader rather than adding a second one.
     */
    static final int LOADER_COUNTS_ID = 691610497;

    /**
     * Set only by getInstance, so getCurrentDrawer returns the most recently created drawer, or
     * null before that factory has been called.
     */
    private static DrawerFragment drawerFragment;

    @InjectView(R.id.list)
    private ListView listview;
    @InjectView(R.id.notifications)
    private View notifications;
    @InjectView(R.id.notifications_count)
    private TextView notifications_count;
    @InjectView(R.id.buttonDumpDb)
    private Button buttonDumpDb;
    @InjectView(R.id.buttonDumpLogs)
    private Button buttonDumpLogs;

    /**
     * Replaced by a fresh list on every rebuild and handed to the adapter, which works on this
     * same list, so adapter.remove also removes from it.
     */
    public ArrayList<MenuItem> menuItems;
    private MenuListAdapter adapter;

    /**
     * The single entry currently highlighted; setSelected clears it before marking another, which
     * keeps at most one selectable entry selected.
     */
    private MenuItem mPreviousSelection;

    /**
     * Elapsed-realtime milliseconds at which the content observer last restarted the counts
     * loader; changes arriving less than 1000 ms later are dropped.
     */
    public long mLastClickTime = 0;

    /**
     * Supplied by setDrawerLayout; while it is null, hide does nothing and the drawer stays open
     * after a tap.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Activity saved in onAttach and used as the adapter's context whenever the list is built.
     */
    private Activity activity;

    /**
     * The delete-demo-data entry from the latest build, kept so show and onSharedPreferenceChanged
     * can remove it from the adapter; it stays null if the preference was false at build time.
     */
    private MenuItem mDeleteDemoDataItem;

    @SuppressLint("ValidFragment")
    public DrawerFragment() {
    }

    /**
     * Starts a new list and clears the static title-to-URI map so getActivities refills it from
     * the current strings. The sections read resources and the activity, so they are added only
     * while the fragment is attached; otherwise the list stays empty.
     */
    private void addAllMenuItems() {

        menuItems = new ArrayList<MenuItem>();
        activities = null;

        if (isAdded()) {
            addJobs(menuItems);
            addPeople(menuItems);
            addSettings(menuItems);
        }
    }

    /**
     * Permissions stay null when there is no session or logged user, and a null permission set
     * shows every entry, so the add-job entry is hidden only when the permissions deny it.
     * ACTION_VIEW entries are selectable while the ACTION_INSERT entry is not, so an add entry
     * never stays highlighted.
     */
    private void addJobs(ArrayList<MenuItem> menuItems) {

        GeoopSession session = GeoopSession.getInstance();
        Permissions permissions = null;

        if (session != null && session.getLoggedUser() != null)
            permissions = session.getLoggedUser().getPermissions();

        menuItems.add(MenuItem.newHeaderItem(getActivity(), R.string.menu_jobs_header, 0, true));

        String title = getResources().getString(R.string.schedule_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));

        title = getResources().getString(R.string.jobs_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));

        title = getResources().getString(R.string.recently_viewed_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));

        if (permissions == null || permissions.getCanAddJobs()) {
            title = getResources().getString(R.string.add_job_menu_title);
            menuItems.add(getNewItem(title, Intent.ACTION_INSERT, false));
        }
    }

    /**
     * Uses the same null-means-allowed rule as addJobs. The staff and unavailability entries are
     * both gated by getCanViewStaff. For example, a user who may view clients but not staff gets
     * Me, Clients and, if allowed, Add client.
     */
    private void addPeople(ArrayList<MenuItem> menuItems) {

        GeoopSession session = GeoopSession.getInstance();
        Permissions permissions = null;

        if (session != null && session.getLoggedUser() != null)
            permissions = session.getLoggedUser().getPermissions();

        menuItems.add(MenuItem.newHeaderItem(getActivity(), R.string.menu_people_header, 0, true));

        String title = getResources().getString(R.string.people_me);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));

        if (permissions == null || permissions.getCanViewClient()) {
            title = getResources().getString(R.string.people_clients);
            menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));
        }

        if (permissions == null || permissions.getCanViewStaff()) {
            title = getResources().getString(R.string.people_staff);
            menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));
        }

        if (permissions == null || permissions.getCanViewStaff()) {
            title = getResources().getString(R.string.unavailbility);
            menuItems.add(getNewItem(title, Intent.ACTION_VIEW, true));
        }

        if (permissions == null || permissions.getCanAddClients()) {
            title = getResources().getString(R.string.add_client_menu_title);
            menuItems.add(getNewItem(title, Intent.ACTION_INSERT, false));
        }

    }

    /**
     * No entry in this section is selectable. The delete-demo-data entry uses a custom action and
     * appears only if the preference is true at build time; turning the preference on later does
     * not add it until the next rebuild.
     */
    private void addSettings(ArrayList<MenuItem> menuItems) {

        menuItems.add(MenuItem.newHeaderItem(getActivity(), R.string.menu_setting_header,
                0, false));


        if (Preferences.getBoolean("hasDemoData", getActivity(), false)) {
            String title = getResources().getString(R.string.delete_demo_data_menu_title);
            mDeleteDemoDataItem = getNewItem(title, "com.geoop.intent.action.delete_demo_data",
                    false);

            menuItems.add(mDeleteDemoDataItem);
        }
        String title = getResources().getString(R.string.settings_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, false));

        title = getResources().getString(R.string.support_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, false));

        title = getResources().getString(R.string.logout_menu_title);
        menuItems.add(getNewItem(title, Intent.ACTION_VIEW, false));
    }

    /**
     * Copies each count from dataSet onto the adapter entry whose label equals the key, so keys
     * must match the localized titles. Entries with no matching key keep their earlier count, and
     * an exception on one entry is logged while the loop goes on. For example, the value 3 under
     * the jobs title sets that entry's count to 3, and bindView then shows "3".
     */
    private void fillCounts(HashMap<String, Long> dataSet) {
        if (dataSet == null)
            return;

        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                MenuItem item = adapter.getItem(i);
                if (item.label != null) {
                    if (dataSet.get(item.label) != null) {
                        item.count = dataSet.get(item.label);
                    }
                }
            } catch (Exception e) {
                Ln.w(e);
            }
        }

        // The badge reads the value under the notifications_prefs string; when that key is absent
        // the badge text is left unchanged.
        if (dataSet.get(getResources().getString(R.string.notifications_prefs)) != null) {
            long unread = dataSet.get(getResources().getString(R.string.notifications_prefs));
            notifications_count.setText(String.valueOf(unread));
        }

        // Needed because counts are changed on the items in place, which the adapter does not
        // detect by itself.
        adapter.notifyDataSetChanged();
    }

    /**
     * Static map keyed by localized title text. It is rebuilt each time the menu is built, from the
     * strings resolved at that time, and later calls return the same map.
     */
    private static Map<String, Uri> activities;

    /**
     * Fills the map on the first call after addAllMenuItems clears it. A title missing from the
     * map gives getNewItem a null data URI. The anonymous subclass fills a temporary map in its
     * instance initializer, which is then copied into a plain HashMap.
     */
    private Map<String, Uri> getActivities() {

        if (activities == null) {
            activities = new HashMap<String, Uri>(new HashMap<String, Uri>() {
                {
                    put(getResources().getString(R.string.people_me), DefaultContract.LoggedUser.CONTENT_URI);
                    put(getResources().getString(R.string.people_clients), DefaultContract.Client.CONTENT_URI);
                    put(getResources().getString(R.string.people_staff), DefaultContract.User.CONTENT_URI);
                    put(getResources().getString(R.string.add_client_menu_title),
                            DefaultContract.Client.buildUriForId(0L));
                    put(getResources().getString(R.string.schedule_menu_title),
                            DefaultContract.Visit.CONTENT_URI);
                    put(getResources().getString(R.string.jobs_menu_title), DefaultContract.Job.CONTENT_URI);

                    put(getResources().getString(R.string.recently_viewed_menu_title), DefaultContract.RecentJob.CONTENT_URI);
                    put(getResources().getString(R.string.unavailbility), DefaultContract.Unavailibility.CONTENT_URI);
                        put(getResources().getString(R.string.add_job_menu_title), DefaultContract.Job.buildUriForId(0L));
                    put(getResources().getString(R.string.settings_menu_title),
                            GeoopPreferencesActivity.CONTENT_URI);
                    put(getResources().getString(R.string.support_menu_title),
                            GeoopSupportActivity.CONTENT_URI);
                    put(getResources().getString(R.string.logout_menu_title), DefaultContract.LoggedUser.LOGOUT_URI);
                    put(getResources().getString(R.string.delete_demo_data_menu_title),
                            DefaultContract.Account.CONTENT_URI);
                }
            });
        }

        return activities;
    }

    public static DrawerFragment getCurrentDrawer() {
        return drawerFragment;
    }

    /**
     * Each call creates a new fragment and makes it the one getCurrentDrawer returns, replacing
     * the previous reference.
     */
    public static DrawerFragment getInstance() {
        drawerFragment = new DrawerFragment();
        return drawerFragment;
    }

    /**
     * The Intent gets the given action, the URI mapped to the title (null if unmapped) and the
     * title under "categoryName". The count starts at 0, and the MenuItem constructor also adds
     * the app's intent category.
     */
    private MenuItem getNewItem(String title, String action, boolean isSelectable) {
        Intent intent = new Intent(action);
        intent.setData(getActivities().get(title));
        intent.putExtra("categoryName", title);
        MenuItem item = new MenuItem(title, 0, intent, MenuItem.LINE_ITEM, isSelectable);

        return item;
    }

    /**
     * initLoader keeps an existing loader with this ID and redelivers its last result, whereas
     * restartLoader discards it and creates a new CountsLoader.
     */
    private void initLoader() {
        getLoaderManager().initLoader(LOADER_COUNTS_ID, null, this);
    }

    /**
     * Only the list and the notifications view are wired here; the dump buttons get their listener
     * in onViewCreated, and only in debug builds.
     */
    private void registerListeners() {
        listview.setOnItemClickListener(this);
        notifications.setOnClickListener(this);
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(LOADER_COUNTS_ID, null, this);
    }

    /**
     * Non-selectable entries return early, so tapping an add or settings entry leaves the previous
     * highlight in place.
     */
    private void setSelected(MenuItem selectedItem) {
        if (!selectedItem.isSelectable)
            return;
        if (mPreviousSelection != null)
            mPreviousSelection.setSelected(false);

        selectedItem.setSelected(true);
        mPreviousSelection = selectedItem;
    }

    /**
     * Closes the drawer child that holds this fragment's root view, so it needs the view to exist.
     */
    public void hide() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer((View) getView().getParent());

    }

    /**
     * The rebuild is posted to the UI thread and runs only once an adapter exists, that is after
     * onViewCreated. It installs a new adapter over the new list, and since the new items start
     * unselected, no entry is highlighted afterward.
     */
    public void menuItemsChanged() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (adapter != null) {
                    addAllMenuItems();
                    adapter = new MenuListAdapter(activity, R.layout.menu_item_row,
                            R.layout.menu_header, menuItems);
                    listview.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration is paired with the unregister in onDestroyView, so preference changes reach
        // onSharedPreferenceChanged only while the view exists.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Called when a fragment is first attached to its activity. onCreate(Bundle)
     * will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.empty: {
                hide();
            }
            break;
            // Opens the notifications list, then closes the drawer.
            case R.id.notifications: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(DefaultContract.Notification.CONTENT_URI);
                startActivity(intent);
                hide();
            }
            break;
            case R.id.buttonDumpLogs:
                try {
                    // The log file is named by the current time in milliseconds and placed in the
                    // external storage root. exec starts logcat without waiting for it to finish;
                    // only an IOException from starting it is caught and logged.
                    File log = new File(Environment.getExternalStorageDirectory(),
                            String.valueOf(System.currentTimeMillis()));
                    Runtime.getRuntime().exec("logcat -d -v time -f " + log.getAbsolutePath());
                } catch (IOException e) {
                    Ln.e(e);
                }
                break;
            case R.id.buttonDumpDb:
                Utils.DumpDatabase(getActivity(), null);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {

            case R.id.add_job:
                Intent intent = new Intent(getActivity(), AddJobActivity.class);
                startActivity(intent);
                hide();
                return true;
            case R.id.add_client:
                intent = new Intent();
                intent.setAction(Intent.ACTION_INSERT);
                intent.setData(DefaultContract.Client.buildUriForId(0L));
                startActivity(intent);
                hide();
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_add, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public Loader<HashMap<String, Long>> onCreateLoader(int id, Bundle args) {

        return new CountsLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false because the container attaches the returned view itself.
        return inflater.inflate(R.layout.drawer_fragment, container, false);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the row as checked in the ListView, separately from the MenuItem selection that
        // bindView draws.
        listview.setItemChecked(position, true);
        MenuItem selectedItem = adapter.getItem(position);
        setSelected(selectedItem);

        // Compares against the localized unavailability title, so only that entry takes
        // this path. Outside MainActivity, tapping it starts nothing.
        if (selectedItem.label.equals(getResources().getString(R.string.unavailbility))) {
            // keep one instance of the unavailabilityfragment rather than
            // starting a new activity
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openActivityOrFragment(selectedItem.intent);

        } else
            getActivity().startActivity(selectedItem.intent);

        // The drawer closes after every tap, including an unavailability tap outside MainActivity.
        hide();
    }

    @Override
    public void onLoaderReset(Loader<HashMap<String, Long>> loader) {
    }

    @Override
    public void onLoadFinished(Loader<HashMap<String, Long>> loader, HashMap<String, Long> data) {
        // Results that arrive after detach are dropped, because fillCounts reads resources and the
        // views.
        if (isAdded() && data != null)
            fillCounts(data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // One observer is registered for three URIs in onResume, and this single unregister call
        // removes all three registrations.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true also reports changes to URIs beneath each base URI, such as single records.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Notification.CONTENT_URI, true,
                observer);
        getActivity().getContentResolver().registerContentObserver(DefaultContract.Job.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(DefaultContract.RecentJob.CONTENT_URI, true,
                observer);
        // The first resume creates the loader; later resumes keep the existing one and its result,
        // and only observed changes restart it.
        initLoader();
    }

    /**
     * Runs on the main looper, so restartLoader and mLastClickTime are only touched on the UI
     * thread. For example, changes at 5000 ms, 5600 ms and 6100 ms restart at 5000, skip 5600 and
     * restart at 6100. A skipped change is not retried later.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {

            if (!DrawerFragment.this.isAdded())
                return;

            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            restartLoader();

        }

    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null && key.equals("hasDemoData")) {

            boolean hasDemoData = sharedPreferences.getBoolean(key, false);

            if (!hasDemoData) {
                adapter.remove(mDeleteDemoDataItem);

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSlideBack() {
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerListeners();
        addAllMenuItems();
        adapter = new MenuListAdapter(activity, R.layout.menu_item_row,
                R.layout.menu_header, menuItems);
        listview.setAdapter(adapter);

        if (GeoopApplication.DEBUG) {
            buttonDumpDb.setVisibility(View.VISIBLE);
            buttonDumpDb.setOnClickListener(this);

            buttonDumpLogs.setVisibility(View.VISIBLE);
            buttonDumpLogs.setOnClickListener(this);
        } else {
            buttonDumpDb.setVisibility(View.GONE);
            buttonDumpLogs.setVisibility(View.GONE);
        }
    }

    public void setDrawerLayout(DrawerLayout layout) {
        mDrawerLayout = layout;
    }

    /**
     * Checks the preference again and drops the demo entry when it is false. Any exception, such
     * as a null adapter before the view exists, is reported through the bug tracker instead of
     * being thrown.
     */
    public void show(int currentScreen) {
        try {
            boolean hasDemoData = Preferences.getBoolean("hasDemoData", getActivity(),
                    false);

            if (!hasDemoData) {
                adapter.remove(mDeleteDemoDataItem);

                adapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }
}
