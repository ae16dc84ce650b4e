/*
 * Fetches the events for one user whose type and description match a fixed filter, limited to
 * those after a stored last-modified time. It then runs two validation actions over them, one for
 * jobs and one for visits. start reads or seeds that time in preferences, runs the paging callable
 * on a one-thread executor and waits for it. Only when events come back does it save the
 * endpoint's latest header date and run both validations at once. Failures are logged, and start
 * always marks the action finished and fires its listeners.
 */
package com.jalvatra.geoopmobee.api.v2.service.Events;

import android.text.TextUtils;

import com.jalvatra.geoopmobee.api.v2.models.Event;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.Validation.ValidateJobsOrVisitsFromEventsAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

import roboguice.util.Ln;

public class RetrieveUserChangedEventsAction extends PagedAction implements
        INetworkQuery {
    private final Endpoint<Event> _endpoint;
    /**
     * Goes into the user.id condition of the event filter.
     */
    private final long _userId;

    public RetrieveUserChangedEventsAction(long userId) {
        _userId = userId;
        _endpoint = GeoopSession.getApiService().getEventsEndpoint();
    }

    @Override
    public ActionPageResult execute(int pageNumber) throws Exception {
        // Not used: start runs the whole fetch itself.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateLastModifiedDate() {
        // Stores the endpoint's most recent header date as the start point of the next run; start
        // calls this only after events were found, so a run with none leaves the stored time
        // unchanged.
        String requestLastModified = _endpoint.getMostRecentHeaderDateString();
        Preferences.setString("events_last_modified",
                GeoopApplication.instance(), requestLastModified);
    }

    @Override
    public void start() {
        setExecuting(true);
        String lastModifiedStr = Preferences.getString("events_last_modified",
                GeoopApplication.instance(), null);
        // On a first run the current time is stored, so events from before that run are not
        // requested.
        if (TextUtils.isEmpty(lastModifiedStr)) {
            lastModifiedStr = Utils
                    .convertJodaDateTimeToRFC1123(DateTime.now());
            Ln.d("jodaDateTimeToRFC1123: " + lastModifiedStr);
            Preferences.setString("events_last_modified",
                    GeoopApplication.instance(), lastModifiedStr);
        }
        ArrayList<Callable<List<Event>>> events = new ArrayList<Callable<List<Event>>>(
                1);
        events.add(new RetrieveUserChangedEventsServiceCallable(lastModifiedStr));
        List<Future<List<Event>>> result;
        try {
            setExecutorService(Executors.newFixedThreadPool(1));
            // invokeAll waits for the single callable; get raises an ExecutionException if the
            // callable threw, which the catch below logs.
            result = getExecutorService().invokeAll(events);
            shutdownAndAwaitTermination();
            Future<List<Event>> events_future = result.get(0);

            List<Event> event_result = null;

            if (events_future != null)
                event_result = result.get(0).get();

            // Null means no page held items or a page failed; either way validations are skipped.
            if (event_result != null && event_result.size() > 0) {
                ArrayList<PagedAction> validation_services = new ArrayList<PagedAction>();
                validation_services
                        .add(new ValidateJobsOrVisitsFromEventsAction(
                                event_result,
                                ValidateJobsOrVisitsFromEventsAction.ValidateConstants.JOBS));
                validation_services
                        .add(new ValidateJobsOrVisitsFromEventsAction(
                                event_result,
                                ValidateJobsOrVisitsFromEventsAction.ValidateConstants.VISITS));

                ArrayList<Callable<Boolean>> services = new ArrayList<Callable<Boolean>>(
                        validation_services.size());
                for (PagedAction pagedAction : validation_services) {
                    Ln.d("Executing Event Validation Service: "
                            + pagedAction.getClass().getSimpleName());
                    pagedAction.resetAction();
                    services.add(new BackgroundActionCallable(pagedAction));
                }

                // The time is saved before validations run, so the next run starts from it even if
                // a validation fails.
                this.updateLastModifiedDate();

                // Two threads so the jobs and visits validations run at the same time; invokeAll
                // waits for both.
                this.setExecutorService(Executors.newFixedThreadPool(2));
                getExecutorService().invokeAll(services);
                shutdownAndAwaitTermination();
            }

        } catch (Throwable ex) {
            Map<String, Object> event = new HashMap<String, Object>();
            event.put("exception", ex.toString());
            EventLogger.INSTANCE.record("ERROR",
                    "RetrieveUserChangedEventsAction API call error", event);
            Ln.e("RetrieveUserChangedEventsService - Failure Exception: "
                    + ex.toString());
            Ln.e(ex);
        }

        this.setFinished(true);
        this.fireListenersCallbacks(null);
    }

    /**
     * Pages through all matching events and returns them together, or null when no page held any
     * items or a page could not be fetched.
     */
    public class RetrieveUserChangedEventsServiceCallable implements
            Callable<List<Event>> {

        private final String _lastModifiedStr;

        public RetrieveUserChangedEventsServiceCallable(String lastModifiedStr) {
            _lastModifiedStr = lastModifiedStr;
        }

        @Override
        public List<Event> call() throws Exception {
            // Type 104 events whose description contains any of three phrases, or type 102 events
            // mentioning a deletion, limited to this user.
            String filter = "((type = 104 AND ((description contains \"user change\") OR (description contains \"deleted\") OR (description contains \"unassigned\")) ) OR (type = 102 AND description contains \"deleted\")) AND user.id = "
                    + _userId;
            Date date = Utils.getDateFromRFC1123DateString(_lastModifiedStr);
            String whereParameters;
            // When parsing gives no date, no timestamp condition is added and all matching events
            // for the user are requested.
            if (date != null) {
                whereParameters = filter + " AND timestamp > \""
                        + ISO8601.toString(date) + "\"";
            } else {
                whereParameters = filter;
            }

            List<Event> results = null;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("fields", "*,[]");
            params.put("where", whereParameters);

            // Keep querying until we get no more results.
            boolean done = true;
            // Pages are numbered from 1, and pageIndex is advanced as each request is made, so
            // after page N it holds N+1. With 3 pages, it is 4 after page 3, which exceeds the
            // count and ends the loop.
            int pageIndex = 1;
            Throwable pagingEx = null;
            do {
                // Get events paged response.
                try {
                    EndpointResponse<Event> temp = _endpoint.getAll(pageIndex++, params,
                            "events_last_modified");

                    // Collect the events of every page.
                    if (temp != null && temp.getItems() != null) {
                        if (results == null)
                            results = new ArrayList<Event>();
                        results.addAll(temp.getItems());
                    }

                    // Stop when the fetch failed or there are no more pages.
                    done = temp == null || !"success".equals(temp.getResult())
                            || temp.getMetadata() == null
                            || pageIndex > temp.getMetadata().getPagesCount();
                } catch (Throwable ex) {
                    // A thrown error stops paging, and items from pages already fetched are not
                    // returned.
                    pagingEx = ex;
                    break;
                }
            } while (!done);

            if (pagingEx != null) {
                Map<String, Object> event = new HashMap<String, Object>();
                event.put("exception", pagingEx.toString());
                EventLogger
                        .INSTANCE
                        .record("ERROR",
                                "RetrieveUserChangedEventsAction API call error",
                                event);
                // pageIndex was already advanced when the failing request was made, so minus one
                // gives that page's number.
                Ln.e("RetrieveUserChangedEventsService: Failed to get page "
                        + (pageIndex - 1));
                Ln.e(pagingEx);
                return null;
            }

            return results;
        }
    }

}
