/*
 * Decodes a user list under the JSON key "users" together with its metadata and result string.
 * Unlike the sibling reply types, it does not extend EndpointResponse and declares these fields
 * itself.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserResponse
{
	@JsonProperty("users")
	public List<User2> items;

	public static final String kCollectionName = "users";

	public ResponseMetadata metadata;

	public String result;

	public List<User2> getItems()
	{
		return items;
	}

	public ResponseMetadata getMetadata()
	{
		return metadata;
	}

	public String getResult()
	{
		return result;
	}

	public void setMetadata(ResponseMetadata metadata)
	{
		this.metadata = metadata;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

}
