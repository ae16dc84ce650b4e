/*
 * Checks which jobs or visits referenced by a list of events the server still returns, and flags
 * the rest as deleted in the local database. start runs one callable on a single-thread executor
 * and waits for it to end. The callable collects ids from the events for the chosen kind and pages
 * through the matching endpoint filtered to those ids. It then subtracts the returned ids, marks
 * the matching event objects deleted and hands them to the database factory. Listeners are
 * notified after the run whether it succeeded or failed.
 */
package com.jalvatra.geoopmobee.api.v2.service.Validation;

import com.jalvatra.geoopmobee.api.v2.models.Event;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import roboguice.util.Ln;

public class ValidateJobsOrVisitsFromEventsAction extends PagedAction implements INetworkQuery {

	/**
	 * Chooses whether each event's job or its visit is read, which endpoint is queried and which
	 * removal path runs.
	 */
	public enum ValidateConstants {JOBS, VISITS}

	private final ValidateConstants validateConstant;

	/**
	 * Read by both the id collection and the removal pass. A null or empty list yields an empty id
	 * set, so the removal pass is never reached.
	 */
	private final List<Event> _events;

	public ValidateJobsOrVisitsFromEventsAction(final List<Event> events, ValidateConstants validateConst) {
		_events = events;
		validateConstant = validateConst;
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception {
		// This action does not use paging; its work runs through start, and calling execute
		// throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() {
		setExecuting(true);
		// invokeAll waits for the single callable, so start returns only after validation ends. An
		// exception thrown inside the callable is stored in its Future, which is not read here, so
		// it does not reach the catch block below.
		final ArrayList<Callable<Boolean>> callables = new ArrayList<>(1);
		callables.add(new ValidateJobsFromEventsServiceCallable());
		try {
			setExecutorService(Executors.newFixedThreadPool(1));
			getExecutorService().invokeAll(callables);
			shutdownAndAwaitTermination();
		}
		catch (Throwable t) {
			Ln.e("ValidateJobsFromEventsService" + " - "
					+ "Failure: Exception: " + t.toString());
			Ln.e(t);
		}
		// These run after the try block whether or not it failed, so listeners get one callback
		// with a null argument.
		setExecuting(false);
		setFinished(true);
		fireListenersCallbacks(null);
	}

	public class ValidateJobsFromEventsServiceCallable implements Callable<Boolean> {
		@Override
		public Boolean call() throws Exception {
			final Set<Long> eventItemSet = getItemSet();
			// An empty set is skipped, so the where clause is never built as an empty id list.
			if (eventItemSet.size() > 0) {
				final Set<Long> invalidItemSet = getInvalidItemSet(eventItemSet);
				removeInvalidItemsFromLocalDatabase(invalidItemSet);
			}
			return true;
		}

		private Set<Long> getItemSet() {
			Set<Long> eventItemSet = new HashSet<>();
			if (_events != null && _events.size() > 0) {
				for (Event event : _events) {
					IdentityInterface apiInterface = null;
					// An event without the chosen kind gives null and adds nothing. The set keeps
					// one copy of an id shared by several events.
					switch (validateConstant) {
						case JOBS:
							apiInterface = event.getJob();
							break;
						case VISITS:
							apiInterface = event.getVisit();
							break;
					}

					if(apiInterface != null)
					{
						eventItemSet.add(apiInterface.getId());
					}
				}
			}

			return eventItemSet;
		}

		private Set<Long> getInvalidItemSet(Set<Long> eventItemSet) {


			Set<Long> jobsOrVisitsSet = null;
			switch (validateConstant) {
				case JOBS:
					jobsOrVisitsSet = getVisibleItemSet(eventItemSet, GeoopSession.getApiService().getJobsEndpoint());
					break;
				case VISITS:
					jobsOrVisitsSet = getVisibleItemSet(eventItemSet, GeoopSession.getApiService().getVisitsEndpoint());
					break;
			}

			// Null from paging means a page failed or threw. Returning an empty set then removes
			// nothing, so local items are flagged only after every page succeeded.
			if (jobsOrVisitsSet == null) {
				return new HashSet<>();
			}

			if (jobsOrVisitsSet != null) {
				// Mutates and returns the caller's set, leaving the ids the server did not return.
				// Example: events reference {4, 7, 9} and the server returns {4, 9}, so the result
				// is {7}.
				eventItemSet.removeAll(jobsOrVisitsSet);
			}


			return eventItemSet;
		}

		private <T extends IdentityInterface> Set<Long> getVisibleItemSet(Set<Long> eventJobSet, Endpoint<T> endpoint) {
			EndpointResponse<T> response;
			// The counter runs one ahead of the page requested. Starting at 1, the first pass asks
			// for page 1 and leaves the counter at 2. With pagesCount 3 it fetches pages 1, 2 and
			// 3, then stops when the counter reaches 4. Missing metadata stops after the first
			// page.
			int markerPageNumber = 1;
			Set<Long> itemSet = new HashSet<>();
			boolean continuePaging;
			try {
				HashMap<String, String> parameters = getParametersForItemSet(eventJobSet);
				if (endpoint != null) {
					do {
						markerPageNumber++;
						response = endpoint.getAll(markerPageNumber - 1, parameters, null);
						if (response == null || !"success".equals(response.getResult())) {
							// Any non-success page aborts the whole query, so a partial id list is
							// never used to judge items invalid.
							return null;
						}
						final Set<Long> visibleItemSet = findVisibleItemsInResponse(response);
						itemSet.addAll(visibleItemSet);
						continuePaging = (response != null && "success".equals(response.getResult()) && response.getMetadata() != null && markerPageNumber <= response.getMetadata().getPagesCount());
					} while (continuePaging);
				}
			}
			catch (Throwable t) {
				// markerPageNumber - 1 is the page that was being fetched when the failure
				// happened.
				Ln.e("ValidateJobsFromEventsService: Failed to get page " + (markerPageNumber - 1));
				Ln.e(t);
				itemSet = null;
			}

			return itemSet;
		}

		private HashMap<String, String> getParametersForItemSet(Set<Long> eventJobSet) {
			// Builds a filter such as id in (5,9), with ids in set iteration order, and requests
			// only the id field.
			String whereClause = "id in (";
			int i = 0;
			for (long jobId : eventJobSet) {
				if (i > 0) {
					whereClause += ",";
				}

				whereClause += jobId;
				i++;
			}

			whereClause += ")";
			HashMap<String, String> parameters = new HashMap<>();
			String selectFields = "id";
			parameters.put("fields", selectFields);
			parameters.put("where", whereClause);
			return parameters;
		}

		private <T extends IdentityInterface> Set<Long> findVisibleItemsInResponse(EndpointResponse<T> response) {
			HashSet<Long> visibleJobSet = new HashSet<>();
			if (response != null) {
				final List<T> items = response.getItems();
				if (items != null && items.size() > 0) {
					for (final T identityInterface : items) {
						visibleJobSet.add(identityInterface.getId());
					}
				}
			}
			return visibleJobSet;
		}

		private void removeInvalidItemsFromLocalDatabase(Set<Long> invalidItemSet) {
			if (invalidItemSet.size() > 0) {
				switch (validateConstant) {
					case JOBS:
						removeInvalidJobsFromLocalDatabase(invalidItemSet);
						break;
					case VISITS:
						removeInvalidVisitsFromLocalDatabase(invalidItemSet);
						break;
				}
			}
		}

		/**
		 * Scans every event for each invalid id, so a job shared by several events is flagged and
		 * added once per event. The flagged objects are the ones held by the events, and they all
		 * go to the database factory in one call.
		 */
		private void removeInvalidJobsFromLocalDatabase(final Set<Long> invalidJobSet) {
			if (invalidJobSet.size() > 0) {
				final ArrayList<Job> jobsWithEvents = new ArrayList<>();
				for (long jobId : invalidJobSet) {
					for (final Event event : _events) {
						Job job;
						job = event.getJob();
						if (job != null) {
							if (job.getId() == jobId) {
								job.setDeleted(true);
								jobsWithEvents.add(job);
							}
						}
					}
				}

				GeoopApplication.dbFactory.removeJobs(jobsWithEvents);
			}
		}

		/**
		 * Same matching as for jobs, using each event's visit instead.
		 */
		private void removeInvalidVisitsFromLocalDatabase(final Set<Long> invalidVisitSet) {
			if (invalidVisitSet.size() > 0) {
				final ArrayList<Visit> visitsWithEvents = new ArrayList<>();
				for (long visitId : invalidVisitSet) {
					for (final Event event : _events) {
						Visit visit;
						visit = event.getVisit();
						if (visit != null) {
							if (visit.getId() == visitId) {
								visit.setDeleted(true);
								visitsWithEvents.add(visit);
							}
						}
					}
				}

				GeoopApplication.dbFactory.removeVisits(visitsWithEvents);
			}
		}
	}
}
