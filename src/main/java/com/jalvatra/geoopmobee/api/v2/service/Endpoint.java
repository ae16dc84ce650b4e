package com.jalvatra.geoopmobee.api.v2.service;

import com.jalvatra.geoopmobee.api.v2.models.Views;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.utils.JacksonConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import roboguice.util.Ln;

/**
 * One v2 collection (jobs, visits, clients, statuses or events) through its retrofit service
 * interface, whose getAll and getOne calls it makes on the Api's GET adapter. It keeps the Date
 * header of the last reply, which the sync stores as the collection's last-modified time.
 */
public class Endpoint<T> {

	private final Api api;
	private final Class<?> serviceInterface;
	private String mostRecentHeaderDate;

	public Endpoint(Api api, Class<?> serviceInterface) {
		this.api = api;
		this.serviceInterface = serviceInterface;
	}

	/** Fetches one page of the collection in the background. */
	public void getAll(Map<String, String> options, Callback<EndpointResponse<T>> callback) {
		call("getAll", new Class<?>[]{Map.class, Callback.class}, options, callback);
	}

	/**
	 * Fetches the given page, of at most Api.kMaximumPageSize items, and waits for it.
	 * lastModifiedKey names the preference the caller keeps this collection's last-modified time
	 * under.
	 */
	public EndpointResponse<T> getAll(int page, Map<String, String> options, String lastModifiedKey) {
		Map<String, String> query = new HashMap<>(options);
		query.put("page", page + "," + Api.kMaximumPageSize);
		Ln.d("getAll page %d of %s (%s)", page, serviceInterface.getSimpleName(), lastModifiedKey);
		return read((Response) call("getAll", new Class<?>[]{Map.class}, query));
	}

	/** Fetches one item by id and waits for it. */
	public EndpointResponse<T> getOne(long id) {
		return read((Response) call("getOne", new Class<?>[]{Long.class}, id));
	}

	/** The Date header of the last reply, as the server wrote it (RFC 1123), or null. */
	public String getMostRecentHeaderDateString() {
		return mostRecentHeaderDate;
	}

	private Object call(String method, Class<?>[] types, Object... args) {
		Object service = api.getAdapter.create(serviceInterface);
		try {
			return serviceInterface.getMethod(method, types).invoke(service, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(serviceInterface.getName() + " has no " + method, e);
		}
	}

	@SuppressWarnings("unchecked")
	private EndpointResponse<T> read(Response response) {
		for (Header header : response.getHeaders()) {
			if ("Date".equalsIgnoreCase(header.getName())) {
				mostRecentHeaderDate = header.getValue();
			}
		}
		try {
			return (EndpointResponse<T>) new JacksonConverter(Views.GET.class)
					.fromBody(response.getBody(), EndpointResponse.class);
		} catch (ConversionException e) {
			throw new IllegalStateException("Unreadable reply from " + response.getUrl(), e);
		}
	}
}
