/*
 * Carries the paging and item-validation figures returned with a collection reply. Each field has
 * both a Jackson and a Gson annotation naming the same JSON key, so either library can fill it.
 * Plain getters and setters expose the fields.
 */
package com.jalvatra.geoopmobee.api.v2.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Jackson skips unknown keys instead of failing, so extra server fields do not break decoding;
 * Gson skips unknown keys by default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMetadata
{
	@JsonProperty
	@SerializedName("pagesCount")
	private int pagesCount;

	@JsonProperty
	@SerializedName("receivedItemsCount")
	private int receivedItemsCount;

	/**
	 * When a key is missing, both arrays stay null, while the int counts default to 0.
	 */
	@JsonProperty
	@SerializedName("invalidItems")
	private int invalidItems[];

	@JsonProperty
	@SerializedName("validItems")
	private int validItems[];

	@JsonProperty
	@SerializedName("recordsCount")
	private int recordsCount;

	@JsonProperty
	@SerializedName("page")
	private int page;

	@JsonProperty
	@SerializedName("recordsPerPage")
	private int recordsPerPage;

	/**
	 * Returns the stored array itself, so a caller who changes its elements changes this metadata
	 * too; the value may be null.
	 */
	public int[] getInvalidItems()
	{
		return invalidItems;
	}

	public int getPage()
	{
		return page;
	}

	public int getPagesCount()
	{
		return pagesCount;
	}

	public int getReceivedItemsCount()
	{
		return receivedItemsCount;
	}

	public int getRecordsCount()
	{
		return recordsCount;
	}

	public int getRecordsPerPage()
	{
		return recordsPerPage;
	}

	public int[] getValidItems()
	{
		return validItems;
	}

	public void setInvalidItems(int[] invalidItems)
	{
		this.invalidItems = invalidItems;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public void setPagesCount(int pagesCount)
	{
		this.pagesCount = pagesCount;
	}

	public void setReceivedItemsCount(int receivedItemsCount)
	{
		this.receivedItemsCount = receivedItemsCount;
	}

	public void setRecordsCount(int recordsCount)
	{
		this.recordsCount = recordsCount;
	}

	public void setRecordsPerPage(int recordsPerPage)
	{
		this.recordsPerPage = recordsPerPage;
	}

	public void setValidItems(int[] validItems)
	{
		this.validItems = validItems;
	}

}
