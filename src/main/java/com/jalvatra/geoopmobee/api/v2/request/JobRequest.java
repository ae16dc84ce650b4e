/*
 * Request body that carries one or more Job models under the JSON key jobs, plus static helpers
 * that build field-selection strings, a result limit and a search filter.
 */
package com.jalvatra.geoopmobee.api.v2.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class JobRequest extends ApiRequest<Job> {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("jobs")
	public List<Job> items;

	public JobRequest(Job item) {
		super(item);
		// items is a new ArrayList, so later changes to a list the caller passed in do not change
		// what is serialised.
		items = new ArrayList<Job>();
		items.add(item);
	}

	public JobRequest(List<Job> items) {
		super(items);
		this.items = new ArrayList<Job>();
		this.items.addAll(items);
	}

	public static String getAllJobDefaultFields() {
		// Unlike getDefaultFields, this also expands each visit's account and job.
		return "*,visits[*,user,account,job],client[*],billingClient[*],status,account";
	}

	public static String getDefaultFields() {
		return "*,visits[*,user],client[*],billingClient[*],account[],status[]";
	}

	public static String getDefaultFieldsWithBarcode() {
		// Same as getDefaultFields except that status is fully expanded and notes[barcode] is
		// added.
		return "*,visits[*,user],client[*],billingClient[*],account[],status[*],notes[barcode]";
	}

	public static String getSearchFields() {
		return "*,[*],visits[*,user,job,account],client[*,account],billingClient[*],account[],status[]";
	}

	/** max search results **/
	public static String maxSearchRecords() {
		return "1,50";
	}

	/**
	 * Unlike the client search, the query is not trimmed or split: the whole string is matched
	 * once against each of the 5 fields, and template jobs and deleted jobs are excluded.
	 */
	public static String search(String q) {
		final String[] fieldList = {"reference", "title", "client.firstName", "client.lastName", "client.companyName"};
		final List<String> filters = new ArrayList<String>();
		for (String s : fieldList) {
			filters.add(s + " contains \"" + q + "\"");
		}
		String result = "template = false AND deleted = false AND (" + Utils.join(filters, " OR ", null) + ")";
		return result;
	}
}
