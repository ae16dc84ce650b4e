/*
 * Downloads visits page by page from the API and passes each successful page to the database
 * factory. The query filter keeps only non-template visits starting from the cache offset,
 * optionally up to one month ahead. Once a last-modified header has been saved, the filter also
 * keeps only records modified after that time. The page count comes from the first page's
 * metadata, and the newest header date is saved afterwards for the next incremental run.
 */
package com.jalvatra.geoopmobee.api.v2.service.Visits;

import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RetrieveAllVisitsAction extends PagedAction implements INetworkQuery
{
	private static final String TAG = RetrieveAllVisitsAction.class.getSimpleName();
	private final Endpoint<Visit> _endpoint;

	public RetrieveAllVisitsAction()
	{
		_endpoint = GeoopSession.getApiService().getVisitsEndpoint();
	}

	private Map<String, String> getParameters(int pageNumber)
	{
		Map<String, String> parameters = new HashMap<>();

		parameters.put("fields", VisitRequest.getDefaultFields());

		// The records-count flag is sent only on the first page, which is where the total page
		// count is read in execute.
		if (pageNumber == 1)
			parameters.put("flags", "recordsCount");

		String where;

		// With record limiting on, the time window is closed at one month from now; otherwise it
		// is open-ended.
		if (SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records"))
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, 1);
			Date toDate = cal.getTime();
			where = "job.template = false AND startTime >= \""
					+ ISO8601.toString(Utils.getCacheOffset())
					+ "\" AND startTime <= \""
					+ ISO8601.toString(toDate) + "\"";
		}
		else
		{
			where = "job.template = false AND startTime >= \""
					+ ISO8601.toString(Utils.getCacheOffset())
					+ "\"";
		}

		String lastModifiedString = Preferences.getString("visits_last_modified", GeoopApplication.instance(), null);
		Date lastModifiedDate = Utils.getDateFromRFC1123DateString(lastModifiedString);

		// Incremental mode goes back one day before the stored header date. Deleted records are
		// excluded only on a full load, when no stored date exists or it cannot be parsed.
		if (lastModifiedDate != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastModifiedDate);
			cal.add(Calendar.DAY_OF_WEEK, -1);
			lastModifiedDate = cal.getTime();
			where += " AND modified > \"" + ISO8601.toString(lastModifiedDate) + "\"";
		}
		else
		{
			where += " AND deleted = false";
		}

		parameters.put("where", where);

		return parameters;
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception
	{
		Map<String, String> parameters = getParameters(pageNumber);

		EndpointResponse<Visit> response = _endpoint.getAll(pageNumber, parameters, "visits_last_modified");

		if (response != null && "success".equals(response.getResult()))
		{
			if (pageNumber == 1 && response.getMetadata() != null)
			{
				if (SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records"))
				{
					// With record limiting on, at most 2 pages are fetched, even if the server
					// reports more.
					pageCount = Math.min(response.getMetadata().getPagesCount(), 2);
				}
				else
				{
					pageCount = response.getMetadata().getPagesCount();
				}
			}

			GeoopApplication.dbFactory.handleApiResponse(response, null);
			return new ActionPageResultSuccess("Visits successfully fetched.");
		}

		// Any null or non-success response is logged with the whole response object and returned
		// as a failure for this page.
		HashMap<String, Object> eventData = new HashMap<>();
		eventData.put("exception", response);
		EventLogger.INSTANCE.record("ERROR", "RetrieveAllVisitsAction API call error", eventData);

		return new ActionPageResultFailure(TAG + "failed (page: " + pageNumber + ")");
	}

	@Override
	public void updateLastModifiedDate()
	{
		// Saves the newest response header date, which getParameters later parses as an RFC 1123
		// string.
		Preferences.setString("visits_last_modified", GeoopApplication.instance(), _endpoint.getMostRecentHeaderDateString());
	}
}
