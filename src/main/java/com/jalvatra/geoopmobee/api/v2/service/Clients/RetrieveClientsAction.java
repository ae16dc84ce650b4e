/*
 * Fetches clients from the server page by page and stores them locally. Each page request asks for
 * the default client fields. It filters either by modification after the stored
 * clients_last_modified date or, when there is no stored date, for undeleted clients with recent
 * jobs. updateLastModifiedDate saves the endpoint's most recent header date under the same key, so
 * the next run asks only for newer changes.
 */
package com.jalvatra.geoopmobee.api.v2.service.Clients;

import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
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
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RetrieveClientsAction extends PagedAction implements
		INetworkQuery {

	private final Endpoint<Client> endpoint;

	private static final String TAG = "RetrieveClientsAction";

	public RetrieveClientsAction() {
		this.endpoint = GeoopSession.getApiService().getClientsEndpoint();
	}

	private Map<String, String> getParameters(int page) {

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("fields", ClientRequest.getDefaultFields());

		// Only the first page asks for the record count, which execute uses to set the page count.
		if (page == 1) {
			parameters.put("flags", "recordsCount");
		}

		String lastModifiedString = Preferences.getString(
				"clients_last_modified", GeoopApplication.instance(), null);

		// The stored string is read as an RFC 1123 date but sent in the filter as ISO 8601; when
		// no date results, the filter falls back to undeleted clients with recent jobs.
		Date lastModified = Utils.getDateFromRFC1123DateString(lastModifiedString);

		String condition;

		if (lastModified != null) {

			condition = "modified > \""
					+ ISO8601.toString(lastModified) + "\"";

		} else {

			condition = "deleted = false AND hasRecentJobs = true";

		}

		parameters.put("where", "" + condition);

		return parameters;

	}

	@Override
	public ActionPageResult execute(int page) throws Exception {

		Map<String, String> parameters = getParameters(page);
		// The endpoint gets the preference key as well as the page and the parameters.
		EndpointResponse<Client> response = endpoint.getAll(page, parameters,
				"clients_last_modified");

		if (response != null && "success".equals(response.getResult())) {

			// pageCount is set only from the metadata of page 1; later pages keep that value.
			if (page == 1 && response.getMetadata() != null) {
				this.pageCount = response.getMetadata().getPagesCount();
			}

			// No single client is passed here, unlike the uploads, which pass the client they
			// sent.
			GeoopApplication.dbFactory.handleApiResponse(response, null);	

			return new ActionPageResultSuccess(
					"Client(s) successfully fetched.");

		} else {

			// The failure message carries the page number, for example "RetrieveClientsAction
			// failed (page: 3)".
			return new ActionPageResultFailure(TAG + " failed (page: " + page
					+ ")");

		}

	}

	@Override
	public void updateLastModifiedDate() {

		Preferences.setString("clients_last_modified",
				GeoopApplication.instance(),
				endpoint.getMostRecentHeaderDateString());

	}

}
