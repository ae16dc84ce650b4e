/*
 * Sends a password change, with the confirmation code and email, through the legacy password
 * reminder API. It turns the setter outcome into a page result, and shows a network error
 * notification before rethrowing any exception.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.PasswordChange;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;

public class ChangePasswordCommand extends PagedAction implements INetworkCommand
{
	private final PasswordChange _passwordChange;

	public ChangePasswordCommand(PasswordChange passwordChange)
	{
		super();
		_passwordChange = passwordChange;
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception
	{
		ActionPageResult result = null;

		try {
			SetterResult<String> setterResult = WebApi.getPasswordReminder().changePassword(_passwordChange.getPassword(), _passwordChange.getEmail(), _passwordChange.getConfirmCode());

			if (setterResult != null)
			{
				// Every non-null setter result is passed to the notification handler before it is
				// mapped to a page result.
				new EndpointLegacyApiNotificationHandler().handle(setterResult);

				// Success is true only for RESULT_OK, and the message and numeric result code are
				// carried over. This path passes false as the last flag, while the null-result
				// failure passes true.
				result = ActionPageResult.getActionPageResultFromSuccessBoolean(
						setterResult.getMessage(),
						setterResult.getCode().getValue(),
						setterResult.getCode() == SetterResult.ResultCode.RESULT_OK,
						false);
			}
			else
				result = new ActionPageResultFailure("An unexpected error occurred while performing request.", true);
		} catch(Exception ex) {
			// The notification is shown first and the exception is then rethrown unchanged to the
			// caller.
			GopNotificationManager.displayNotification(InfoNotificationUtils.apiNetworkErrorNotification());
			throw ex;
		}

		return result;
	}
}
