/*
 * Downloads parts through the older web API, optionally filtered by a search string, and converts
 * each part to the newer Part model. It passes the converted list to the database factory. The
 * result code comes from the getter's error object, where RESULT_OK means success. On success the
 * download time is saved in preferences; on an authentication error the account is removed and
 * nothing is stored.
 */
package com.jalvatra.geoopmobee.api.v2.service.Parts;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.MultipleEntity;
import com.jalvatra.geoop.api.Part;
import com.jalvatra.geoop.api.Parts;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RetrievePartsAction extends PagedAction implements INetworkQuery {

	/**
	 * Null means no search parameter is sent and the getter receives a null map.
	 */
	private final String _searchString;

	public RetrievePartsAction() {
		this(null);
	}

	public RetrievePartsAction(String searchString) {
		_searchString = searchString;
	}

	@Override
	public ActionPageResult execute(int page) throws Exception {
		HashMap<String, String> parameters = null;
		if( _searchString != null ){
			parameters = new HashMap<>();
			parameters.put("search", _searchString);
		}
		MultipleEntity<Part> parts = new Parts(WebApi.getPartsGetter(parameters));
		GetterError error = parts.getError();
		// With no error object from the getter, the result defaults to a DATA_FORMAT failure. It
		// is replaced only if the getter reports an error after the parts are read.
		if (error == null) {
			error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0,
					"Error: Unable to retrieve parts.");
		}
		boolean shouldBroadcastMessage = true;

		// An authentication error removes the account and suppresses the broadcast; no parts are
		// stored.
		if (error.isAuthenticationError()) {
			GeoopApplication.removeAccount(true);
			shouldBroadcastMessage = false;
		} else {
			ArrayList<com.jalvatra.geoopmobee.api.v2.models.Part> modernApiParts = new ArrayList<>();
			for (Part part : parts) {
				modernApiParts.add(com.jalvatra.geoopmobee.api.v2.models.Part.convertFromLegacyEntity(part));
			}
			GeoopApplication.dbFactory.handlePartResponse(modernApiParts);
			if (parts.getError() != null) {
				error = parts.getError();
			}
			boolean operationSuccessful = error.getCode() == SetterResult.ResultCode.RESULT_OK;
			if (operationSuccessful) {
				// Stored in whole seconds since the epoch: 1,700,000,000,123 ms is saved as
				// 1,700,000,000.
				long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
				Preferences.setLong("parts_update_timestamp", GeoopApplication.instance(), timestamp);
			}
			if (!operationSuccessful) {
				shouldBroadcastMessage = false;
			}
		}
		// The final error's message and numeric code become the page result. Failures other than
		// authentication also suppress the broadcast.
		return ActionPageResult.getActionPageResultFromSuccessBoolean(
				error.getMessage(),
				error.getCode().getValue(), shouldBroadcastMessage, false);
	}
}
