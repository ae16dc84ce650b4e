/*
 * Fetches statuses one page at a time from the statuses endpoint and stores each successful page
 * through the database factory. Once a date is saved under status_last_modified, requests only ask
 * for statuses modified after it. On page 1 the page count from the response metadata is stored in
 * the inherited pageCount. updateLastModifiedDate copies the endpoint's most recent header date
 * into that preference.
 */
package com.jalvatra.geoopmobee.api.v2.service.Status;

import com.jalvatra.geoopmobee.api.v2.models.Status;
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
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RetrieveStatusesAction extends PagedAction implements INetworkQuery {

    private static final String TAG = RetrieveStatusesAction.class
            .getSimpleName();

    /**
     * Taken from the session's API service at construction, so every page and
     * updateLastModifiedDate use the same endpoint object.
     */
    private final Endpoint<Status> _endpoint;

    public RetrieveStatusesAction () {
        super();
        _endpoint = GeoopSession.getApiService().getStatusEndpoint();
    }

    private Map<String, String> getParameters(int page){
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fields", "*");
        if(page == 1)
            parameters.put("flags", "recordsCount");
        // The saved value is parsed as an RFC 1123 date and sent again in ISO 8601. When the
        // parsed date is null, no where filter is sent and all statuses are requested.
        Date timestamp = Utils.getDateFromRFC1123DateString(Preferences.getString("status_last_modified", GeoopApplication.instance(), null));
        if(timestamp != null)
            parameters.put("where","modified > \"" + ISO8601.toString(timestamp) + "\"");
        return parameters;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        Map<String, String> parameters = getParameters(page);
        EndpointResponse<Status> endpointResponse = _endpoint.getAll(page, parameters, "status_last_modified");
        if(endpointResponse != null && "success".equals(endpointResponse.getResult())){
            // Only the page 1 request sets the recordsCount flag, so only that page updates
            // pageCount.
            if(page == 1 && endpointResponse.getMetadata() != null){
                pageCount = endpointResponse.getMetadata().getPagesCount();
            }
            GeoopApplication.dbFactory.handleApiResponse(endpointResponse, null);
            return new ActionPageResultSuccess("Statuses successfully fetched.");
        }
        // Any other outcome, including a null response, is logged with the response object as
        // metadata and returned as a failure that names the page.
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("exception", endpointResponse);
        EventLogger.INSTANCE.record("ERROR", "RetrieveStatusesAction API call error", metadata);
        return new ActionPageResultFailure(TAG + " failed (page: " + page + ")");
    }

    @Override
    public void updateLastModifiedDate(){
        Preferences.setString("status_last_modified", GeoopApplication
                .instance(), _endpoint.getMostRecentHeaderDateString());
    }
}
