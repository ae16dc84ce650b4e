/*
 * Submits sign-up values to the legacy web API and maps the outcome to a page result. A message
 * shown to the user is chosen from the result code, or from the server for OK and server
 * responses. A null call result is treated as a communication problem.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.Setter;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.SignUpModel;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.utils.Utils;

public class CreateAccountCommandAction extends PagedAction implements INetworkCommand
{
	private final SignUpModel _model;

	public CreateAccountCommandAction(SignUpModel model)
	{
		super();
		_model = model;
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception
	{
		// This success result is returned unchanged only when an OK or server response carries a
		// null message; every other branch replaces it.
		ActionPageResult result = new ActionPageResultSuccess("Account created successfully.", true);

		Setter<com.jalvatra.geoop.api.LoggedUser> setter = WebApi.getSignUpSetter();
		SetterResult<com.jalvatra.geoop.api.LoggedUser> callResult = setter.set(_model.getValues(), 0);
		String message = null;

		if(callResult != null)
		{
			switch(callResult.getCode())
			{
				case DATA_FORMAT:
					message = "Unfortunately an unexpected error has occurred. Please contact support";
					break;

				case COMMUNICATION_PROBLEM:
					message = "Network issue. Please retry later";
					break;

				case RESULT_OK:
				case FROM_SERVER:
					// Server-originated outcomes, both OK and FROM_SERVER, also go through the
					// legacy notification handler.
					new EndpointLegacyApiNotificationHandler().handle(callResult);
					message = callResult.getMessage();
					break;

				default:
					message = "Unfortunately an unexpected error has occurred. Please contact support";
					break;
			}

			if(message != null)
			{
				Utils.say(message);

				// Only RESULT_OK counts as success. FROM_SERVER is shown with its server message
				// but is returned as a failure.
				result = ActionPageResult.getActionPageResultFromSuccessBoolean(
						message,
						callResult.getCode().getValue(),
						callResult.getCode() == SetterResult.ResultCode.RESULT_OK,
						true);
			}
		}
		else
		{
			message = "Network issue. Please retry later";
			Utils.say(message);

			// The null-result case reuses the COMMUNICATION_PROBLEM code, so callers see the same
			// code as a reported network failure.
			result = ActionPageResult.getActionPageResultFromSuccessBoolean(
					message,
					SetterResult.ResultCode.COMMUNICATION_PROBLEM.getValue(),
					false,
					true);
		}

		return result;
	}
}
