/*
 * Shows one mode's data as markers on a Google Map: a single job, a single client, every user's
 * position, or today's unfinished visits. The mode comes from the ids or flags that the static
 * factories put in the fragment arguments. onResume starts or refreshes the loader for the active
 * mode, and onCreateLoader builds a query-backed loader for it. onLoadFinished clears the map,
 * adds one marker per mappable item, records each marker id against its model object in four maps,
 * then fits the camera. The map arrives asynchronously through onMapReady; a result that lands
 * earlier waits in pendingItems. The info-window adapter and the click listener read the same
 * marker maps to build balloons and open MapDialog.
 */
package com.jalvatra.geoopmobee.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.github.rtyley.android.sherlock.roboguice.activity.SherlockMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.QueryBuilder;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.ClientsLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.JobsLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.UsersLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.device.DateTime;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.MapDialog;
import com.jalvatra.geoopmobee.jobs.schedule.JobsScheduleFragment;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import roboguice.util.Ln;

public class GpMapFragment extends SherlockMapFragment implements LoaderManager.LoaderCallbacks<List<Object>>, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, PermissionsListner.IPermissionsListner, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener {
    /**
     * Padding around the fitted marker bounds, 50 dip turned into pixels by Utils.getPxFromDip. It
     * is computed once, when the class loads, from the application's resources.
     */
    private static final int PADDING = Utils.getPxFromDip(50,GeoopApplication.instance().getResources());
    public static final String SHOW_TODAYS_VISITS = "SHOW_TODAYS_VISITS";
    public static final String SHOW_ALL_USERS = "SHOW_ALL_USERS";
    /**
     * Drives onPrepareOptionsMenu. onPause sets it to true and onResume sets it to false, so the
     * activity's menu items show only while this fragment is paused.
     */
    private boolean showMenuItems;
    /**
     * The four marker maps are keyed by Marker.getId(). A marker id sits in at most one of them,
     * and that entry decides how the info window and its click are rendered.
     */
    private final HashMap<String, Job> mMarkerJobMap = new HashMap<String, Job>();
    private final HashMap<String, Client> mMarkerClientMap = new HashMap<String, Client>();
    // for all users
    private final HashMap<String, User> mMarkerUserMap = new HashMap<String, User>();
    private final HashMap<String, Visit> mMarkerVisitMap = new HashMap<>();
    /**
     * Null until onMapReady runs. onLoadFinished and setMapIfNotYetAvailable test it before
     * touching the map.
     */
    private GoogleMap map;
    // Result delivered by a loader before onMapReady stored the map; drawn once the map is ready.
    private List<Object> pendingItems;
    /**
     * Reuses the fragment already placed in R.id.map rather than creating one, and stores id under
     * the caller's key. Only the keys "id" (client) and "jobid" (job) are read back, by
     * getClientId and getJobId. getMapAsync is passed the fragment itself, so onMapReady arrives
     * later on it.
     */
    public static GpMapFragment createNewInstance(final String key, long id, FragmentManager fragmentManager) {
        Bundle b = new Bundle();
        b.putLong(key, id);
        GpMapFragment f = ((GpMapFragment) fragmentManager.findFragmentById(R.id.map));
        f.getMapAsync(f);
        f.setArguments(b);
        return f;
    }

    /**
     * Clears the maps and the markers together, so no stale marker id stays mapped to a model
     * object after map.clear() removes its marker.
     */
    private void clearAllMarkersAndMap() {
        mMarkerJobMap.clear();
        mMarkerClientMap.clear();
        mMarkerUserMap.clear();
        mMarkerVisitMap.clear();
        map.clear();
    }

    /**
     * Same lookup as createNewInstance, but sets only the all-users flag. onCreateLoader then
     * loads every user, and setMapIfNotYetAvailable skips centring on the device location.
     */
    public static GpMapFragment createNewInstanceToShowAllUsers(FragmentManager fragmentManager) {
        Bundle b = new Bundle();
        b.putBoolean(SHOW_ALL_USERS, true);
        GpMapFragment f = ((GpMapFragment) fragmentManager.findFragmentById(R.id.map));
        f.getMapAsync(f);
        f.setArguments(b);
        return f;
    }

    /**
     * Selects the today's-visits mode. In onCreateLoader this flag is checked last, so it takes
     * priority over any other argument.
     */
    public static GpMapFragment createNewInstanceWithTodaysVisits(FragmentManager fragmentManager) {
        Bundle b = new Bundle();
        b.putBoolean(SHOW_TODAYS_VISITS, true);
        GpMapFragment f = ((GpMapFragment) fragmentManager.findFragmentById(R.id.map));
        f.getMapAsync(f);
        f.setArguments(b);
        return f;
    }

    /**
     * The job is serialized through DefaultFactory before it goes to the dialog. Client and user
     * markers pass null here and send their name and phone as the two extra strings instead.
     */
    private void displayMapDialog(Job job, String additionalInfo1, String additionalInfo2, double lat, double lng) {
        MapDialog newFragment = MapDialog.newInstance(job != null ? DefaultFactory.serialize(job) : null, additionalInfo1, additionalInfo2, lat, lng);
        DialogUtils.hideAndShow(getChildFragmentManager(), newFragment);
    }

    /**
     * Returns null when the client, its address or either coordinate is missing, and callers then
     * skip the item. The anchor (0.5, 1) pins the bottom centre of the icon on the position.
     */
    private static MarkerOptions fromClient(Client client) {
        if (client == null || client.getAddress() == null)
            return null;
        Float lat = client.getAddress().getLatitude();
        Float lng = client.getAddress().getLongitude();
        if (lat == null || lng == null)
            return null;
        return new MarkerOptions().position(new LatLng(lat, lng)).title(ModelUtils.getClientDisplayNameAndCompany(client)).anchor(0.5f, 1);
    }

    private static MarkerOptions fromJob(Job job) {
        if (job == null || job.getLatitude() == null || job.getLongitude() == null)
            return null;
        return new MarkerOptions().position(new LatLng(job.getLatitude(), job.getLongitude())).title(job.getTitle()).anchor(0.5f, 1);
    }

    /**
     * Any exception thrown while the coordinates are read makes the user unmappable, and the
     * method returns null. Coordinates of (0, 0) still produce options here; onLoadFinished
     * filters those out.
     */
    private static MarkerOptions fromUser(User user) {
        if (user == null) {
            return null;
        }
        double lat;
        double lng;
        try {
            lat = user.getLatitude();
            lng = user.getLongitude();
        } catch (Exception e) {
            return null;
        }
        return new MarkerOptions().position(new LatLng(lat, lng)).title(ModelUtils.getUserDisplayName(user)).anchor(0.5f, 1);
    }

    /**
     * The position comes from the visit's job. A missing job, or any failure reading its
     * coordinates, is caught and returns null.
     */
    private static MarkerOptions fromVisit(Visit visit) {
        if (visit == null) {
            return null;
        }
        float lat;
        float lng;
        try {
            lat = visit.getJob().getLatitude();
            lng = visit.getJob().getLongitude();
        } catch (Exception e) {
            return null;
        }
        return new MarkerOptions().position(new LatLng(lat, lng)).title(visit.getLabel()).anchor(0.5f, 1);
    }

    /**
     * Only a positive value under "id" counts. A missing key defaults to 0 and yields null, as
     * does a zero or negative value.
     */
    private Long getClientId() {
        Bundle args = getArguments();
        if (args != null && args.getLong("id", 0) > 0) {
            return args.getLong("id");
        }
        return null;
    }

    /**
     * Same rule as getClientId but under "jobid". For example, "jobid" = 42 gives 42, while
     * "jobid" = 0 gives null.
     */
    private Long getJobId() {
        Bundle args = getArguments();
        if (args != null && args.getLong("jobid", 0) > 0) {
            return args.getLong("jobid");
        }
        return null;
    }

    private boolean isShowAllUsers() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(SHOW_ALL_USERS, false);

    }

    private boolean isShowTodaysVisits() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(SHOW_TODAYS_VISITS, false);

    }

    /**
     * Compares year and day-of-year in the device's default calendar and time zone. A visit
     * starting 23:30 yesterday therefore counts as not today, even if it is still running.
     */
    private boolean isTodaysVisit(Visit visit) {
        if (visit == null)
            return false;
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(visit.getStartTime());
        return cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Inflates a fresh balloon layout each call. Each of the four text views is hidden first and
     * made visible only when its string is non-empty, so null or "" arguments leave no blank rows.
     */
    private View populateFieldsAndReturnLayout(String jobTitle, String clientName, String cell, String mobile) {
        View contentViews = getLayoutInflater(null).inflate(R.layout.balloon_overlay, null, false);
        TextView jobTextView = contentViews.findViewById(R.id.balloon_item_title);
        jobTextView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(jobTitle)) {
            jobTextView.setText(jobTitle);
            jobTextView.setVisibility(View.VISIBLE);
        }
        TextView clientTextView = contentViews.findViewById(R.id.balloon_item_snippet);
        clientTextView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(clientName)) {
            clientTextView.setText(clientName);
            clientTextView.setVisibility(View.VISIBLE);
        }

        TextView cellTextView = contentViews.findViewById(R.id.client_phone_number);
        cellTextView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(cell)) {
            cellTextView.setText(cell);
            cellTextView.setVisibility(View.VISIBLE);
        }

        TextView mobileTextView = contentViews.findViewById(R.id.client_mobile_number);
        mobileTextView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mobile)) {
            mobileTextView.setText(mobile);
            mobileTextView.setVisibility(View.VISIBLE);
        }
        return contentViews;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needed so the framework calls onPrepareOptionsMenu on this fragment, which hides or
        // shows the activity's menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
        // The id parameter is ignored; the arguments alone pick the loader. Checks run job,
        // client, all users, then today's visits, and a later match overwrites an earlier one. A
        // failed query build is logged and leaves the previous choice, which may be null.
        Loader loader = null;
        Long jobId = getJobId();
        if (jobId != null) {
            try {
                QueryBuilder<Job, Long> qb = GeoopApplication.dbFactory.getJobsRepository().queryBuilder();
                qb.setWhere(qb.where().eq("id", jobId));
                JobsLoader jobsLoader = new JobsLoader(getActivity());
                jobsLoader.setBuilder(qb);
                loader = jobsLoader;
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }

        Long clientId = getClientId();
        if (clientId != null) {
            try {
                QueryBuilder<Client, Long> qb = GeoopApplication.dbFactory.getClientsRepository().queryBuilder();
                qb.setWhere(qb.where().eq("id", clientId));
                ClientsLoader clientsLoader = new ClientsLoader(getActivity());
                clientsLoader.setBuilder(qb);
                loader = clientsLoader;
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
        // Uses an unfiltered query builder, so every user in the local repository is loaded.
        boolean showAllUsers = isShowAllUsers();
        if (showAllUsers) {
            try {
                QueryBuilder<User, Long> qb = GeoopApplication.dbFactory.getUsersRepository().queryBuilder();
                UsersLoader usersLoader = new UsersLoader(getActivity());
                usersLoader.setBuilder(qb);
                loader = usersLoader;
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }

        // Delegates to the schedule screen's loader for R.id.schedule_current_loader. Its result
        // contains Visit objects, which onLoadFinished filters to today's.
        if (isShowTodaysVisits()) {
            loader = (Loader) JobsScheduleFragment.onCreateLoaderStatic(this.getActivity(), R.id.schedule_current_loader);
        }
        return loader;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Lookup order is job, visit, client, user, and the first map holding this marker id wins.
        // A marker in none of them does nothing. Exceptions, such as a client with no address, are
        // logged instead of crashing the click.
        try {
            Job job = mMarkerJobMap.get(marker.getId());
            if (job != null) {
                displayMapDialog(job, null, null, job.getLatitude(), job.getLongitude());
                return;
            }

            Visit visit = mMarkerVisitMap.get(marker.getId());
            if (visit != null) {
                Job visitJob = visit.getJob();
                displayMapDialog(visitJob, visit.getLabel(), null, visitJob.getLatitude(), visitJob.getLongitude());
                return;
            }

            Client client = mMarkerClientMap.get(marker.getId());
            if (client != null) {
                // The mobile number is preferred; the landline is used only when the mobile is
                // empty.
                displayMapDialog(null, ModelUtils.getClientDisplayNameAndCompany(client), !TextUtils.isEmpty(client.getMobileNumber()) ? client.getMobileNumber() : client.getPhoneNumber(), client.getAddress().getLatitude(), client.getAddress().getLongitude());
                return;
            }

            User user = mMarkerUserMap.get(marker.getId());
            if (user != null) {
                displayMapDialog(null, ModelUtils.getUserDisplayName(user), !TextUtils.isEmpty(user.getMobile()) ? user.getMobile() : user.getPhone(), user.getLatitude(), user.getLongitude());
                return;
            }
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Add a marker in Sydney and move the camera
        LatLng sydney = new LatLng(-34, 151);
        map.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        map.moveCamera(CameraUpdateFactory.newLatLng(sydney));
        // The map comes after the first resume, so its listeners and window adapter are set now.
        setMapIfNotYetAvailable();
        // A load that finished before the map existed is replayed now. The field is cleared first
        // so the data is drawn only once. The loader argument is null because onLoadFinished does
        // not use it.
        if (pendingItems != null) {
            List<Object> items = pendingItems;
            pendingItems = null;
            onLoadFinished(null, items);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Invalidating forces onPrepareOptionsMenu to run again, which re-shows all menu items
        // while the fragment is paused.
        showMenuItems = true;
        getSherlockActivity().invalidateOptionsMenu();
    }
    /**
     * Position of the most recently added marker in the last load, or null when that load added
     * none. onLoadFinished uses it to centre on a single item.
     */
    public LatLng lastLatLng = null;
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Ln.d("onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // Applies the flag to every item in the menu, including items added by the activity, not
        // only this fragment's.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(showMenuItems);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getSherlockActivity().getSupportActionBar().setTitle("Map");
        // On the first resume the map is usually still null, so this call does nothing; onMapReady
        // repeats it once the map exists.
        setMapIfNotYetAvailable();
        showMenuItems = false;

        // Each mode uses its own loader id. The first resume creates the loader; later resumes
        // force a reload of the existing one so the markers pick up fresh data.
        Long jobId = getJobId();
        if (jobId != null && jobId > 0) {
            Loader loader = getLoaderManager().getLoader(74514);
            if (loader == null) {
                getLoaderManager().restartLoader(74514, null, this);
            } else {
                try {
                    loader.forceLoad();
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }
        Long clientId = getClientId();
        if (clientId != null && clientId > 0) {
            Loader loader = getLoaderManager().getLoader(-2122956171);
            if (loader == null) {
                getLoaderManager().restartLoader(-2122956171, null, this);
            } else {
                loader.forceLoad();
            }
        }
        if (isShowAllUsers()) {
            Loader loader = getLoaderManager().getLoader(691312673);
            if (loader == null) {
                getLoaderManager().restartLoader(691312673, null, this);
            } else {
                try {
                    loader.forceLoad();
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }
        if (isShowTodaysVisits()) {
            Loader loader = getLoaderManager().getLoader(324506182);
            if (loader == null) {
                getLoaderManager().restartLoader(324506182, null, this);
            } else {
                loader.forceLoad();
            }
        }
    }

    /**
     * Runs only once a map exists, from onResume and from onMapReady. It centres on the last
     * tracked location only in modes with no job, client or all-users target, at zoom 12 and tilt
     * 45. It asks for location permission on every call, and it turns on the my-location layer
     * only when fine location is already granted.
     */
    public void setMapIfNotYetAvailable() {
        if (map != null) {
            Location lastLocation = BackgroundTrackingService.getLastKnownLocation();
            if (lastLocation != null && getJobId() == null && getClientId() == null && this.isShowAllUsers() == false) {
                LatLng ll = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().tilt(45f).target(ll).zoom(12f).build());
                map.animateCamera(cameraUpdate);
            }
            //asking for permissions
            PermissionsUtilities.askForPermissions(getActivity(), this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            //check permissions
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                map.setMyLocationEnabled(true);
            // The listeners and a new InfoWindowAdapter are installed on each call. Reinstalling
            // them on every resume replaces the previous ones, so they never pile up.
            map.setOnMyLocationButtonClickListener(this);
            map.setOnMyLocationClickListener(this);
            map.setTrafficEnabled(true);
            map.setOnInfoWindowClickListener(this);
            map.setInfoWindowAdapter(new InfoWindowAdapter());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void showPermissionGranted(String permissionName) {
        // Covers the case where permission was granted after setMapIfNotYetAvailable found it
        // missing, so the location layer appears without another resume.
        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMyLocationClickListener(this);

    }

    @Override
    public void showPermissionRationale(PermissionToken token) {
        PermissionsUtilities.showRationalPermissionAlert(getContext(), token);
    }

    @Override
    public void showPermissionDenied(String permissionName, boolean permanentlyDenied) {

    }

    @Override
    public void onLoadFinished(Loader<List<Object>> arg0, List<Object> items) {
        // Without a map the result is kept and drawn later by onMapReady. A second early result
        // replaces the first.
        if (map == null) {
            pendingItems = items;
            return;
        }
        try {
            // Every load redraws from scratch, so the markers always match the latest result set.
            clearAllMarkersAndMap();
            lastLatLng = null;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Iterator<Object> iterator = items.iterator();
            boolean visitsAvailable = false;
            boolean todaysVisitsAvailable = false;
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof Job) {
                    Job job = (Job) object;
                    MarkerOptions mo = fromJob(job);
                    if (mo != null) {
                        //getting accurate latlong from display address
                        String address = ModelUtils.getJobDisplayAddress(job);
                        // Geocodes the job's display address and takes at most one result. The
                        // marker itself stays at the job's stored coordinates from fromJob; the
                        // geocoded point feeds only lastLatLng and the camera bounds.
                        Geocoder geocoder = new Geocoder(GeoopApplication.instance(), Locale.getDefault());
                        try {
                            List<Address> addressesList = geocoder.getFromLocationName(address, 1);
                            if (addressesList.size() > 0) {
                                float latitude = (float) addressesList.get(0).getLatitude();
                                float longitude = (float) addressesList.get(0).getLongitude();

                                if (Utils.areCoordinatesOk(latitude, longitude)) {
                                    Marker m = map.addMarker(mo);
                                    mMarkerJobMap.put(m.getId(), job);
                                    lastLatLng = new LatLng(latitude,longitude);
                                    builder.include(lastLatLng);
                                }
                            } else {
                                // When geocoding finds no match, the job's stored coordinates are
                                // checked and used instead.
                                Float latitude = job.getLatitude();
                                Float longitude = job.getLongitude();
                                if (Utils.areCoordinatesOk(latitude, longitude)) {
                                    Marker m = map.addMarker(mo);
                                    mMarkerJobMap.put(m.getId(), job);
                                    lastLatLng = new LatLng(latitude,longitude);
                                    builder.include(lastLatLng);
                                }
                            }
                        } catch (IOException e) {
                            // A geocoder I/O failure also falls back to the stored coordinates, so
                            // a job can still be mapped offline.
                            Float latitude = job.getLatitude();
                            Float longitude = job.getLongitude();
                            if (Utils.areCoordinatesOk(latitude, longitude)) {
                                Marker m = map.addMarker(mo);
                                mMarkerJobMap.put(m.getId(), job);
                                lastLatLng = new LatLng(latitude,longitude);
                                builder.include(lastLatLng);
                            }
                            e.printStackTrace();
                        }

                    }
                    continue;
                }

                if (object instanceof Client) {
                    Client client = (Client) object;
                    MarkerOptions mo = fromClient(client);
                    if (mo != null) {
                        // fromClient has already checked that the address and both coordinates are
                        // non-null; areCoordinatesOk then decides whether the values are usable.
                        Float latitude = client.getAddress().getLatitude();
                        Float longitude = client.getAddress().getLongitude();
                        if (Utils.areCoordinatesOk(latitude, longitude)) {
                            Marker m = map.addMarker(mo);
                            mMarkerClientMap.put(m.getId(), client);
                            lastLatLng = new LatLng(latitude,longitude);

                            builder.include(lastLatLng);
                        }
                    }
                    continue;
                }

                if (object instanceof User) {
                    User user = (User) object;
                    MarkerOptions mo = fromUser(user);
                    if (mo != null) {
                        double latitude = user.getLatitude();
                        double longitude = user.getLongitude();
                        // A user at exactly (0, 0) is treated as having no fix. The continue skips
                        // the marker and leaves the bounds unchanged.
                        if (latitude == 0 && longitude == 0) {
                            continue;
                        }
                        Marker m = map.addMarker(mo);
                        mMarkerUserMap.put(m.getId(), user);
                        lastLatLng = new LatLng(latitude,longitude);

                        builder.include(lastLatLng);

                    }
                    continue;
                }

                if (object instanceof Visit) {
                    // Set for any visit, but only today's visits whose job is not completed get a
                    // marker and set todaysVisitsAvailable.
                    visitsAvailable = true;
                    Visit visit = (Visit) object;
                    Job job = visit.getJob();
                    if (isTodaysVisit(visit) && job != null && !job.isCompleted()) {
                        todaysVisitsAvailable = true;
                        Float latitude = job.getLatitude();
                        Float longitude = job.getLongitude();
                        if (Utils.areCoordinatesOk(latitude, longitude)) {
                            MarkerOptions mo = fromVisit(visit);
                            if (mo != null) {
                                Marker m = map.addMarker(mo);
                                lastLatLng = new LatLng(latitude,longitude);
                                mMarkerVisitMap.put(m.getId(), visit);
                                builder.include(lastLatLng);
                            }
                        }
                    }
                    continue;
                }
            }

            // For example, a result holding only yesterday's visits produces no markers and shows
            // the "No visits for today." message.
            if (visitsAvailable && !todaysVisitsAvailable) {
                Utils.say("No visits for today.");
            }
            CameraUpdate cu = null;
            // A single item gets a fixed zoom of 12 and a tilt of 45, because bounds around one
            // point would zoom in to the maximum. The count is of loaded items, not markers: one
            // job plus one client takes the bounds path.
            if(items.size()==1 && lastLatLng!=null) {
                CameraPosition camPos = new CameraPosition.Builder().tilt(45f).zoom(12f).target(lastLatLng).build();
                cu = CameraUpdateFactory.newCameraPosition(camPos);
            }else{
                // If no point was included, LatLngBounds.Builder.build() throws
                // IllegalStateException. The catch below logs it, leaving the map cleared and the
                // camera where it was.
                LatLngBounds bounds = builder.build();
                cu = CameraUpdateFactory.newLatLngBounds(bounds, PADDING);
            }
            map.animateCamera(cu);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Object>> loader) {
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {

    }

    /**
     * Returns a complete custom window, built by populateFieldsAndReturnLayout, for markers found
     * in the marker maps. It returns null for any other marker.
     */
    public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private InfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Visit markers are checked before job markers. Their title is the visit label and
            // their second line is the job's display address.
            if(mMarkerVisitMap.get(marker.getId())!=null){
                Visit visit = mMarkerVisitMap.get(marker.getId());
                return populateFieldsAndReturnLayout(visit.getLabel(), ModelUtils.getDisplayAddress(visit.getJob()), null, null);
            }
            if (mMarkerJobMap.get(marker.getId()) != null) {

                Job job = mMarkerJobMap.get(marker.getId());
                String clientName = "";
                if (job.getClient() != null) {
                    clientName = ModelUtils.getClientDisplayNameAndCompany(job.getClient());

                }
                // The client suffix is added only when the name is non-empty. For example, title
                // "Fix roof" with client "Smith Ltd" gives "Fix roof - Smith Ltd".
                return populateFieldsAndReturnLayout(job.getTitle() + ((!TextUtils.isEmpty(clientName)) ? (" - " + clientName) : ""), ModelUtils.getDisplayAddress(job), null, null);
            } else if (mMarkerClientMap.get(marker.getId()) != null) {

                Client client = mMarkerClientMap.get(marker.getId());
                return populateFieldsAndReturnLayout(ModelUtils.getClientDisplayNameAndCompany(client), ModelUtils.getDisplayAddress(client), client.getPhoneNumber(), client.getMobileNumber());
            } else if (mMarkerUserMap.get(marker.getId()) != null) {

                User user = mMarkerUserMap.get(marker.getId());
                String displayName = ModelUtils.getUserDisplayName(user);
                // Status text followed by two spaces and the formatted status time; a missing part
                // becomes "". With no status and no time the line is just the two spaces.
                String statusTxt = ((user.getStatus() != null) ? (user.getStatus()) : "") + "  " + ((user.getStatusTime() != null) ? (DateTime.getTodayorDate(user.getStatusTime().getTime())) : "");
                return populateFieldsAndReturnLayout(displayName, statusTxt, user.getPhone(), user.getMobile());
            } else {
                return null;
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here, and from getInfoWindow for unknown markers, lets Google Maps
            // fall back to its default info window.
            return null;
        }

    }

}
