/*
 * Sends one field key and its user-entered value to the v1 validate-field setter and turns the
 * reply into a page result; a missing reply is treated as a communication problem with code 500.
 */
package com.jalvatra.geoopmobee.api.v2.service.Validation;

import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;

public class ValidateUserInputQueryAction extends PagedAction implements INetworkQuery {


	private final String _fieldKey;
	private final String _userInput;
	public ValidateUserInputQueryAction(final String fieldKey, final String userInput) {
		_fieldKey = fieldKey;
		_userInput = userInput;
	}

	/**
	 * pageNumber is ignored; every call makes the same single validation request.
	 */
	public ActionPageResult execute(int pageNumber) throws Exception {
		final Values values = new Values();
		values.put(_fieldKey, _userInput);
		SetterResult<String> result = WebApi.getValidateFieldSetter().set(values, 0);
		if(result == null) {
			result = new SetterResult<String>(SetterResult.ResultCode.COMMUNICATION_PROBLEM, 500, "No internet connection.");
		}
		// Only RESULT_OK counts as success. The setter's message and numeric code, or those of the
		// substitute result, are passed through unchanged.
		final boolean success = result.getCode() == SetterResult.ResultCode.RESULT_OK;
		return ActionPageResult.getActionPageResultFromSuccessBoolean(result.getMessage(), result.getCode().getValue(), success, false);
	}
}
