/*
 * Removes a locally added item after the server rejects creating it. Only a non-network failure
 * whose error response has a result does this: the item is deleted from the DAO and observers are
 * then notified. A network error, or an error response with no result, leaves the local item as it
 * is.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

import retrofit.RetrofitError;

import roboguice.util.Ln;

public class EndpointAddItemErrorHandler<T extends IdentityInterface>
{
	private final IObservableDao<T> _dao;

	private final T _item;

	public EndpointAddItemErrorHandler(IObservableDao<T> to, T item)
	{
		_dao = to;
		_item = item;
	}

	public void handle(RetrofitError error)
	{
		ErrorResponse errorResponse;

		errorResponse = GeoopApplication.dbFactory.handleRetrofitError(error);
		if (error.isNetworkError() || errorResponse == null || errorResponse.getResult() == null)
		{
			return;
		}

		// Notifications are suspended around the delete so observers hear of the change through
		// the single notifyObservers call below, which runs even when the delete throws and is
		// only logged.
		_dao.setSuspendNotifications(true);
		try
		{
			_dao.delete(_item);
		} catch (SQLException e)
		{
			Ln.e(e);
		}
		_dao.setSuspendNotifications(false);
		_dao.notifyObservers();
	}
}
