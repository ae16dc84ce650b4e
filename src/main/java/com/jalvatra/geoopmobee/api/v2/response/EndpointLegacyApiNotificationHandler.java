/*
 * Shows each notification carried by a legacy setter result through the notification manager, in
 * list order. A null result or a null notification list shows nothing.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.jalvatra.geoop.api.ApiNotification;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;

import java.util.List;

public class EndpointLegacyApiNotificationHandler
{
	public void handle(SetterResult<?> result)
	{
		if (result != null)
		{
			List<ApiNotification> notifications = result.getNotifications();
			if (notifications != null)
			{
				for (ApiNotification n : notifications)
				{
					GopNotificationManager.displayNotification(n);
				}
			}
		}
	}
}
