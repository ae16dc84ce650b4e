/*
 * Reconciles a local item after the server rejects an edit to it. A rejection carrying a result
 * triggers a fresh fetch of the item by its id, and a successful reply is passed to the database
 * factory's response handling. If the fetch or that handling throws, the local copy is deleted and
 * observers are notified once. Network errors and replies without a result are ignored.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

import retrofit.RetrofitError;

import roboguice.util.Ln;

public class EndpointEditItemErrorHandler<T extends IdentityInterface>
{
	private final Endpoint<T> _endpoint;

	private final IObservableDao<T> _dao;

	private final T _item;

	public EndpointEditItemErrorHandler(IObservableDao<T> to, Endpoint<T> endpoint, T item)
	{
		_dao = to;
		_endpoint = endpoint;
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

		try
		{
			EndpointResponse<T> response = _endpoint.getOne(_item.getId());
			// The check on "success" ignores case; a null reply or any other result leaves the
			// local item unchanged without deleting it.
			if (response != null && "success".equalsIgnoreCase(response.getResult()))
			{
					GeoopApplication.dbFactory.handleApiResponse(response, null);
			}
		} catch (Exception e)
		{
			_dao.setSuspendNotifications(true);
			try
			{
				_dao.delete(_item);
			} catch (SQLException e1)
			{
				Ln.e(e1);
			}
			_dao.setSuspendNotifications(false);
			_dao.notifyObservers();
		}
	}
}
