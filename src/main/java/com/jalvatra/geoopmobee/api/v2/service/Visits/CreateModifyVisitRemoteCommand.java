/*
 * Pushes locally changed visits to the server in three passes and reports the outcome. execute
 * first sends rows with sync_status 6 as edits, deletes each one locally once its edit succeeds
 * and reloads its job. It then posts rows with sync_status 2 as new visits and patches rows with
 * sync_status 5. When another instance of this command is running it returns null instead. A
 * RetrofitError in any edit or create goes to an error handler and is rethrown, ending the run.
 */
package com.jalvatra.geoopmobee.api.v2.service.Visits;

import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointAddItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.response.EndpointEditItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.ApiService;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

import roboguice.util.Ln;

public class CreateModifyVisitRemoteCommand extends PagedAction implements INetworkCommand {

	/**
	 * Both endpoints are read from the session when the command is built. This one is used only by
	 * the edit error handler; _endpointJobs reloads single jobs.
	 */
	private final Endpoint<Visit> _endpoint;
	private final Endpoint<Job> _endpointJobs;

	public CreateModifyVisitRemoteCommand() {
		_endpoint = GeoopSession.getApiService().getVisitsEndpoint();
		_endpointJobs = GeoopSession.getApiService().getJobsEndpoint();
	}

	/**
	 * Returns true as soon as another object of this class appears in the running list; null
	 * entries and other action types are ignored.
	 */
	private boolean conflictingOperationsRunning() {
		//Have to be careful with the current service, as this would be self-referential
		final List<BaseAction> actions = ServiceManager.listOfCurrentlyRunningActions();
		for (final BaseAction action : actions) {
			if (action != null) {
				if (action == this) {
					continue; //this is the current one, so there is actually no conflict
				}

				if (action instanceof CreateModifyVisitRemoteCommand) {
					return true;
				}
			}
		}
		return false;
	}

	private int countUpAndRemoveVisitsMarkedForDeletion() throws Exception {
		final IObservableDao<Visit> repository = GeoopApplication.dbFactory.getVisitsRepository();
		final HashMap<String, Object> queryMapDelete = new HashMap<>();
		// The returned count covers every matching row, not only the rows whose edit succeeded.
		// Example: with three rows and one edit returning a non-success body, the count is still 3
		// and that row stays in the database.
		queryMapDelete.put("sync_status", 6);
		final List<Visit> visitsMarkedForDeletion = repository.queryForFieldValues(queryMapDelete);
		final int totalVisitsMarkedForDeletion = visitsMarkedForDeletion != null ? visitsMarkedForDeletion.size() : 0;
		Ln.d("Total Visits to delete:" + totalVisitsMarkedForDeletion);
		for (final Visit visit : visitsMarkedForDeletion) {
			if (updateVisit(visit, repository)) {
				final Job job = visit.getJob();
				try {
					// A RetrofitError while reloading the job is printed and ignored, so the visit
					// is still deleted locally; other exceptions propagate.
					replenishJob(job);
				} catch (RetrofitError error){
					error.printStackTrace();
				}
				// The local row is removed only after the server accepted the edit.
				repository.delete(visit);
			}
		}
		return totalVisitsMarkedForDeletion;
	}

	@SuppressWarnings("unchecked")
    @Override
	public ActionPageResult execute(int pageNumber) throws Exception {
		//check for conflict
		if (conflictingOperationsRunning()) {
			Ln.d("Caught conflicting operations");
			// Returns without touching the database when a conflict is found.
			return null;
		}

		final IObservableDao<Visit> repository = GeoopApplication.dbFactory.getVisitsRepository();

		final int totalVisitsMarkedForDeletion = countUpAndRemoveVisitsMarkedForDeletion();

		final HashMap<String, Object> queryMapCreate = new HashMap<>();
		queryMapCreate.put("sync_status", 2);
		List<Visit> visitsToCreate = repository.queryForFieldValues(queryMapCreate);

		// If a visit's job has no server ID yet, wait once and query the visits again
		for (Visit visit : visitsToCreate) {
			final Job job = visit.getJob();
			if(job != null) {
				final long jobId = job.getId();
				if(!Utils.isIDServerID_Seconds(jobId)) {
					GeoopApplication.getBugTraker().logAndSendInfo("CreateModifyVisitRemoteCommand - execute - !Utils.isIDServerID_Seconds(jobId) - jobId: " +jobId);
					// Blocks this thread for 15 seconds before re-reading. Visits in the new list
					// are sent even if their job still lacks a server id.
					Thread.sleep(15000);
					visitsToCreate = repository.queryForFieldValues(queryMapCreate);
					break;
				}
			}
		}

		int totalVisitsCreated = 0;
		for (final Visit visit : visitsToCreate) {
			boolean created = false;
			// The in-transit mark is cleared in finally, so a thrown error does not leave the
			// visit marked. The error still propagates and skips the remaining visits and the
			// update pass.
			ServiceManager.setInTransit(visit);
			try{
				created = createVisit(visit, repository);
			}
			finally {
				ServiceManager.unsetInTransit(visit);
			}

			if (created) {
				++totalVisitsCreated;
			}
		}

		//query for modified visits and send an update command to the server
		final HashMap<String, Object> queryMapUpdate = new HashMap<>();
		queryMapUpdate.put("sync_status", 5);
		final List<Visit> visitsToUpdate = repository.queryForFieldValues(queryMapUpdate);

		int totalVisitsUpdated = 0;

		for (final Visit visit : visitsToUpdate) {
			boolean updated = false;
			ServiceManager.setInTransit(visit);
			try{
				// Uses the same in-transit bracketing as creation. An edit that returns a
				// non-success body is simply not counted.
				updated = updateVisit(visit, repository);
			}
			finally {
				ServiceManager.unsetInTransit(visit);
			}
			
			if (updated) {
				++totalVisitsUpdated;			
			}
		}

		// When no pass did any work, this plain message is returned without the data-updated flag.
		if (totalVisitsCreated == 0 && totalVisitsUpdated == 0 && totalVisitsMarkedForDeletion == 0) {
			return new ActionPageResultSuccess("No changes detected.");
		}



		String visitsMessage = "";
		if (totalVisitsMarkedForDeletion > 0) {
			// Each part starts with a space that trim removes. Example: 1 created and 2 updated
			// give "1 Visit Successfully Created 2 Visits Successfully Updated".
			visitsMessage += " " + plural("Visit", totalVisitsMarkedForDeletion) + " Sucessfully Deleted";
		}

		if (totalVisitsCreated > 0) {
			visitsMessage += " " + plural("Visit", totalVisitsCreated) + " Successfully Created";
		}

		if (totalVisitsUpdated > 0) {
			visitsMessage += " " + plural("Visit", totalVisitsUpdated) + " Successfully Updated";
		}

		visitsMessage = visitsMessage.trim();

		// Past the early return at least one count is positive, so this is true whenever it is
		// reached.
		final boolean dataUpdated = totalVisitsUpdated > 0 || totalVisitsCreated > 0 || totalVisitsMarkedForDeletion > 0;
		final ActionPageResultSuccess success = new ActionPageResultSuccess(visitsMessage, dataUpdated);
		return success;
	}


	private String plural(final String what, final int howMany) {
		// A count of 1 gives "1 Visit"; any other count appends s, so 3 gives "3 Visits".
		return howMany == 1 ? howMany + " " + what : howMany + " " + what + "s";
	}

	/**
	 * A visit counts as created only when the POST succeeds and its job is then reloaded
	 * successfully. A visit without a job, or with a failed job reload, returns false even though
	 * the server accepted it. The visit's response is stored before the job lookup.
	 */
	private boolean createVisit(Visit visit, IObservableDao<Visit> repository) throws Exception {
		boolean success = false;
		try {
			final VisitResponse response = ApiService.IEndPoints(ApiService.Method.POST).createVisit(new VisitRequest(visit)).execute().body();

			if (response != null && "success".equalsIgnoreCase(response.getResult())) {
				GeoopApplication.dbFactory.handleApiResponse(response, visit);
				final Job job = visit.getJob();
				if (job != null) {
					final EndpointResponse<Job> jobResponse = _endpointJobs.getOne(job.getId());
					if (jobResponse != null && "success".equalsIgnoreCase(jobResponse.getResult())) {
						GeoopApplication.dbFactory.handleApiResponse(jobResponse, job);
						success = true;
					}
				}
			}
		}
		catch (RetrofitError error) {
			// The error goes to the add-error handler together with the repository and visit, then
			// is rethrown so the caller's pass stops.
			final EndpointAddItemErrorHandler<Visit> responseHandler = new EndpointAddItemErrorHandler<>(repository, visit);
			responseHandler.handle(error);
			throw error;
		}
		return success;
	}

	/**
	 * Refreshes the local job from the server; a null job or a non-success reply leaves it
	 * unchanged.
	 */
	private void replenishJob(Job job) throws Exception {
		if (job != null) {
			final EndpointResponse<Job> response = _endpointJobs.getOne(job.getId());
			if (response != null && "success".equalsIgnoreCase(response.getResult())) {
				GeoopApplication.dbFactory.handleApiResponse(response, job);
			}
		}
	}

	private boolean updateVisit(Visit visit, IObservableDao<Visit> repository) throws Exception {
		boolean success = false;
		try {
			// Sends the visit as a PATCH with the default field list and returns true only when
			// the result is success, compared case-insensitively.
			final VisitResponse editItemResponse = ApiService.IEndPoints(ApiService.Method.PATCH).editVisit(VisitRequest.getDefaultFields(), new VisitRequest(visit)).execute().body();
			if (editItemResponse != null && "success".equalsIgnoreCase(editItemResponse.getResult())) {
				GeoopApplication.dbFactory.handleApiResponse(editItemResponse, visit);
				success = true;
			}
		}
		catch (RetrofitError error) {
			final EndpointEditItemErrorHandler<Visit> responseHandler = new EndpointEditItemErrorHandler<>(repository, _endpoint, visit);
			responseHandler.handle(error);
			throw error;
		}
		return success;
	}
}
