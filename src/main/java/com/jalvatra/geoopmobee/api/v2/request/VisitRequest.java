package com.jalvatra.geoopmobee.api.v2.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body that carries one or more Visit models under the JSON key visits, plus static
 * helpers for the default field selection and the default where filter.
 */
public class VisitRequest extends ApiRequest<Visit> {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("visits")
	public List<Visit> items;

	public VisitRequest(List<Visit> items) {
		super(items);
		this.items = new ArrayList<Visit>();
		this.items.addAll(items);
	}

	public VisitRequest(Visit item) {
		super(item);
		items = new ArrayList<Visit>();
		items.add(item);
	}

	public static String getAllVisitsDefaultFields() {
		// Returns the same string as getDefaultFields.
		return "*,[],job[*,account,status,client,billingClient]";
	}

	public static String getDefaultFields() {
		return "*,[],job[*,account,status,client,billingClient]";
	}

	public static String getDefaultWhere() {

		// The cutoff is rebuilt from Utils.getCacheOffset on every call, so each query uses the
		// value current at that moment; deleted visits and visits on template jobs are excluded.
		String dateStr = "endTime > \"" +
				ISO8601.toString(Utils.getCacheOffset()) +
				"\" AND deleted = FALSE AND job.template = false";

		return dateStr;
	}

}
