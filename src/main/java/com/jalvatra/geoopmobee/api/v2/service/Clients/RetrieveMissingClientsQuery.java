/*
 * Finds client ids that local jobs use as customer or billing customer but that have no row in the
 * local customers table, then fetches those clients from the clients API endpoint. A raw SQL query
 * returns each batch of up to 100 ids as one comma-joined string, which getWhereParameterForOffset
 * turns into an "id in (...)" filter. execute gathers every batch filter first, then sends one
 * request per filter and hands each response to the database factory.
 */
package com.jalvatra.geoopmobee.api.v2.service.Clients;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RetrieveMissingClientsQuery extends PagedAction implements
		INetworkQuery {
	private final Endpoint<Client> endpoint;
	/**
	 * Turns a batch index into a row offset; it must match the LIMIT 100 written into the query
	 * text, or batches would overlap or skip ids.
	 */
	private static final int K_MAXIMUM_REQUEST_ITEMS = 100;
	/**
	 * UNION merges both id columns and drops duplicates, ORDER BY gives OFFSET a stable order, and
	 * GROUP_CONCAT yields NULL for an empty batch.
	 */
	private static final String QUERY_CLIENTS_AND_BILLING_CLIENTS = "SELECT GROUP_CONCAT(ClientIds) AS Result "
			+ "FROM  ("
			+ "  SELECT jobs.customerid AS ClientIds"
			+ "  FROM jobs WHERE NOT EXISTS (SELECT 0 FROM customers WHERE customers.id = jobs.customerid)"
			+ "  UNION"
			+ "  SELECT jobs.bill_customer AS ClientIds"
			+ "  FROM jobs WHERE NOT EXISTS (SELECT 0 FROM customers WHERE customers.id = jobs.bill_customer)"
			+ "  ORDER BY ClientIds"
			+ "  LIMIT 100 OFFSET %d"
			+ "  ) ";

	public RetrieveMissingClientsQuery() {
		endpoint = GeoopSession.getApiService().getClientsEndpoint();
	}

	private static final String COMMON_FROM = " FROM jobs WHERE NOT EXISTS (SELECT 0 FROM customers WHERE customers.id = jobs.customerid) ";

	/**
	 * Returns null when the batch at this index holds no ids, which ends the loop in execute.
	 * Example: offset 2 skips the first 200 ids and, if the next rows are 305, 309 and 312,
	 * returns "id in (305,309,312)".
	 */
	private String getWhereParameterForOffset(int offset) throws Exception {
		GenericRawResults<String[]> missingClientsQuery = null;
		try {
			Dao<?, ?> jobsRepository = GeoopApplication.dbFactory
					.getJobsRepository();

			missingClientsQuery = jobsRepository.queryRaw(String.format(
					QUERY_CLIENTS_AND_BILLING_CLIENTS, K_MAXIMUM_REQUEST_ITEMS
							* offset));

			if (missingClientsQuery != null) {
				String[] firstResultArray = missingClientsQuery
						.getFirstResult();
				if (firstResultArray != null && firstResultArray.length >= 1) {
					String firstResult = firstResultArray[0];
					if (!TextUtils.isEmpty(firstResult)) {
						return "id in (" + firstResult + ")";
					}
				}
			}

			return null;
		} finally {
			if (missingClientsQuery != null) {
				missingClientsQuery.close();
			}
		}
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception {
		ActionPageResultSuccess successResult = new ActionPageResultSuccess(
				"Client(s) successfully fetched.");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fields", ClientRequest.getDefaultFields());
		if (pageNumber == 1) {
			params.put("flags", "recordsCount");
		}

		// Keep querying until we get no more results.
		String whereParameter;
		int missingClientsOffset = 0;

		// First we need to know if we have to even perform fetching from API
		// server
		List<String> whereParameters = new ArrayList<String>();
		// All filters are gathered before any client is fetched, because stored customers would
		// drop out of the query and shift the offsets of later batches.
		while ((whereParameter = getWhereParameterForOffset(missingClientsOffset)) != null) {
			whereParameters.add(whereParameter);
			missingClientsOffset++;
		}

		for (String where : whereParameters) {
			params.put("where", where);
			// Page 1 is requested for each filter, and the shared map's where entry is replaced on
			// every pass.
			EndpointResponse<Client> response = endpoint.getAll(1, params,
					null);
			GeoopApplication.dbFactory.handleApiResponse(response, null);
		}

		return successResult;
	}

}
