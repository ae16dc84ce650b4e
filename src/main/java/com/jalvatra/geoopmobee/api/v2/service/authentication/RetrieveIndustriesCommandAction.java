/*
 * Downloads the industry list through the legacy getter and converts each legacy Industry to the
 * v2 model, skipping any conversion that returns null. It then passes the list to the database
 * factory. An authentication error removes the account instead. The page result takes its message
 * and code from an error object, which defaults to a DATA_FORMAT error when the getter reports
 * none.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.Industries;
import com.jalvatra.geoop.api.Industry;
import com.jalvatra.geoop.api.MultipleEntity;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.ArrayList;
import java.util.List;

public class RetrieveIndustriesCommandAction extends PagedAction implements INetworkQuery {
	@Override
	public ActionPageResult execute(int page) throws Exception {
		MultipleEntity<Industry> industriesGetter = new Industries(WebApi.getIndustriesGetter(null));
		GetterError error = industriesGetter.getError();
		boolean success = true;
		// After this default, error is never null, so the getMessage and getCode calls at the end
		// always have an object. success stays true unless one of the checks below clears it.
		if (error == null) {
			error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, "Error: Unable to retrieve users.");
		}
		if (error.isAuthenticationError()) {
			GeoopApplication.removeAccount(true);
			success = false;
		} else {
			List<com.jalvatra.geoopmobee.api.v2.models.Industry> legacyImplementationList = new ArrayList<>();
			for (Industry legacyIndustry : industriesGetter) {
				com.jalvatra.geoopmobee.api.v2.models.Industry currentJob = com.jalvatra.geoopmobee.api.v2.models.Industry.convertFromLegacyEntity(legacyIndustry);
				if (currentJob != null) {
					legacyImplementationList.add(currentJob);
				}
			}
			GeoopApplication.dbFactory.handleIndustryResponse(legacyImplementationList);
			// The error is read again after iteration. A non-null error replaces the default, and
			// only a code other than RESULT_OK sets success to false.
			GetterError latestError = industriesGetter.getError();
			if (latestError != null) {
				error = latestError;
				if(error.getCode() != SetterResult.ResultCode.RESULT_OK) success = false;
			}
		}
		ActionPageResult actionPageResult = ActionPageResult.getActionPageResultFromSuccessBoolean(error.getMessage(), error.getCode().getValue(), success, false);
		return actionPageResult;
	}
}
