/*
 * Holds a decoded API reply whose clients arrive under the JSON key "clients" and returns that
 * list, typed as Client, from getItems.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Client;

import java.util.List;

public class ClientResponse extends EndpointResponse<Client>
{
	@JsonProperty("clients")
	public List<Client> items;

	public static final String kCollectionName = "clients";

	@Override public List<Client> getItems()
	{
		return items;
	}
}
