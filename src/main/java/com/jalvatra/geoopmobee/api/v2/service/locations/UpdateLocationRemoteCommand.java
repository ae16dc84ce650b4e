/*
 * Uploads local locations whose sync_status is 2 to the server in batches of up to 5000, then
 * updates the local rows from each batch's result. execute holds a static lock while it queries
 * the pending rows, converts each row to the legacy entity and calls sendLocationsToServer for
 * each batch. That method takes the same lock again, which Java allows because monitors are
 * reentrant. updateDatabase applies a result with observer notifications suspended and notifies
 * once at the end.
 */
package com.jalvatra.geoopmobee.api.v2.service.locations;

import android.os.RemoteException;

import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.Location;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class UpdateLocationRemoteCommand extends PagedAction implements
		INetworkCommand {

	/**
	 * Static, so every instance shares it and uploads from separate command objects run one at a
	 * time.
	 */
	private static Object lock = new Object();

	private void sendLocationsToServer(List<Location> locationsList,
			List<com.jalvatra.geoop.api.Location> legacyEntitiesList,
			IObservableDao<Location> locationRepository) throws RemoteException {
		synchronized (lock) {
			SetterResult<String> locationsSetterResult = WebApi.getLocationsSetter(legacyEntitiesList).set(new Values(), 0);
			SetterResult.ResultCode code = locationsSetterResult.getCode();
			// Sleeps 1000 to just under 2000 ms after each batch while still holding the lock,
			// which spaces out consecutive uploads.
			waitRandomTime(1000, 2000);
			switch (code) {
            case RESULT_OK:
                updateDatabase(code, locationsList, locationRepository);
                break;
            case COMMUNICATION_PROBLEM:
            case DATA_FORMAT:
                // TODO: I don't know that these should return; we should at least log an error with bugtrack.
                return;
            default:
                // TODO: I'm not sure we should be updating the database here; saved locations may not yet be on server...
                if(locationsSetterResult.hasAuthenticationError()){
                    GeoopApplication.removeAccount(true);
                    return;
                }else{
                    updateDatabase(code, locationsList, locationRepository);
                    Utils.say(locationsSetterResult.getMessage());
                    break;
                }
        }
        }
	}

    /**
     * RESULT_OK sets each row's sync status to 0 and updates it, and FROM_SERVER deletes each row.
     * Other codes change no rows but still notify. An SQLException on one row is reported to the
     * bug tracker, and the loop goes on with the remaining rows.
     */
    private void updateDatabase(SetterResult.ResultCode code, List<Location> locationsList, IObservableDao<Location> locationRepository) {
        // Notifications are turned back on and sent once after the loop, so observers get one
        // notifyObservers call for the batch.
        locationRepository.setSuspendNotifications(true);
        for (Location location : locationsList) {
            try {
                if (code == SetterResult.ResultCode.RESULT_OK) {
                    location.setSynchStatus(0);
                    locationRepository.update(location);
                } else if (code == SetterResult.ResultCode.FROM_SERVER) {
                    locationRepository.delete(location);
                }
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
        locationRepository.setSuspendNotifications(false);
        locationRepository.notifyObservers();
    }

	/**
	 * The delay falls in [lowest, highest) because Math.random() is below 1; for 1000 and 2000 it
	 * sleeps 1000 plus 0 to 999 ms. An interruption or any other exception ends the wait early and
	 * is ignored.
	 */
	private static void waitRandomTime(long lowest, long highest) {
		try {
			Thread.sleep(lowest + (int) (Math.random() * (highest - lowest)));
		} catch (Exception e) {
		}
	}

    /**
     * Passes this instance so that it is excluded from its own check.
     */
    public boolean conflictingBaseActionsRunning() {
        return conflictingBaseActionsRunning(this);
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        // This only logs; the run continues and then waits on the lock behind the other instance.
        if(conflictingBaseActionsRunning()){
            Ln.d("ME-1013: Uploads occuring too frequently");
        }
        Ln.d("Waiting on lock");
        long startTime = System.currentTimeMillis();

        // Held while the pending rows are read and sent, so two runs never send the same rows
        synchronized (lock) {
            long endTime = System.currentTimeMillis() - startTime;
            Ln.d("Resuming. Took:" + endTime + "ms");
        IObservableDao<Location> locationRepository = GeoopApplication.dbFactory.getLocationRepository();
        QueryBuilder<Location, Long> queryBuilder = locationRepository.queryBuilder();
        queryBuilder.where().eq("sync_status", 2);
        List<Location> locations = queryBuilder.query();
        if (locations != null && !locations.isEmpty()) {
    		    List<com.jalvatra.geoop.api.Location> legacyLocationsList = new ArrayList<>();
    		    List<Location> locationsList = new ArrayList<>();
    		    // A batch is sent when count reaches 5000, and then fresh lists are started. For
    		    // 12000 rows this sends 5000, then 5000, then the remaining 2000 after the loop.
    		    int threshold = 5000;
    		    int count = 0;
    		    for (Location currentLocation : locations) {
    			      locationsList.add(currentLocation);
    			      legacyLocationsList.add(Location.convertToLegacyEntity(currentLocation));
                  if(++count >= threshold){
                      sendLocationsToServer(locationsList, legacyLocationsList, locationRepository);
                      locationsList = new ArrayList<>();
                      legacyLocationsList = new ArrayList<>();
                      count = 0;
                  }
    		    }
              if(!locationsList.isEmpty()){
                  sendLocationsToServer(locationsList, legacyLocationsList, locationRepository);
              }

        }
        }
		return null;
	}

    /**
     * Compares running actions by identity and returns true at the first
     * UpdateLocationRemoteCommand that is not allowedAction. Passing null makes every running
     * instance count.
     */
    public static boolean conflictingBaseActionsRunning(UpdateLocationRemoteCommand allowedAction) {
        List<BaseAction> currentlyRunningActions = ServiceManager.listOfCurrentlyRunningActions();
        for(BaseAction currentAction : currentlyRunningActions){
            if(currentAction != allowedAction && currentAction instanceof UpdateLocationRemoteCommand){
                return true;
            }
        }

        return false;
    }
}
