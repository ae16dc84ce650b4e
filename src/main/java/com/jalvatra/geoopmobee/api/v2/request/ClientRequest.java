/*
 * Request body that carries one or more Client models under the JSON key clients, plus static
 * helpers that build field-selection strings and a free-text search filter.
 */
package com.jalvatra.geoopmobee.api.v2.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ClientRequest extends ApiRequest<Client> {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("clients")
	public List<Client> items;

	public ClientRequest(Client item) {
		super(item);
		// items is a new ArrayList, so later changes to a list the caller passed in do not change
		// what is serialised.
		items = new ArrayList<Client>();
		items.add(item);
	}

	public ClientRequest(List<Client> items) {
		super(items);
		this.items = new ArrayList<Client>();
		this.items.addAll(items);
	}

	public static String getAllClientsDefaultFields() {
		return "*,billingClient,address,mailingAddress,account";
	}

	public static String getDefaultFields() {
		return "*,[]";
	}

	/**
	 * The query is trimmed, runs of whitespace are collapsed, and it is split into words; each of
	 * the 7 fields is matched against each word, so "ann  lee" gives 14 OR-ed contains filters. An
	 * empty query still gives 7 filters against the empty string.
	 */
	public static String search(String q) {
		q = q.trim().replaceAll("\\s+", " ");
		final String[] qParts = q.split(" ");
		final String[] fieldList = {"firstName", "lastName", "companyName", "address.line1", "address.line2", "address.city", "address.state"};
		final List<String> filters = new ArrayList<String>();
		for (String s : fieldList) {
			for (String qPart : qParts) {
				filters.add(s + " contains \"" + qPart + "\"");
			}
		}
		String result = "deleted = false AND (" + Utils.join(filters, " OR ", null) + ")";
		return result;
	}

}
