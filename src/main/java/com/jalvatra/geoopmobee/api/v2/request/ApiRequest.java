package com.jalvatra.geoopmobee.api.v2.request;

import java.util.List;

/**
 * Base of the v2 request bodies; each subclass writes the items under its own collection key.
 */
public abstract class ApiRequest<T> {

	protected ApiRequest(T item) {
	}

	protected ApiRequest(List<T> items) {
	}
}
