/*
 * Uploads clients that were changed locally. execute first sends each client with sync status 2 as
 * a POST, then each client with status 5 as a PATCH, counting those the server answers with
 * "success" and building a message from the two counts. A successful response is handed to the
 * database factory together with its client. A network error goes to an add or edit error handler
 * and is rethrown, which ends the whole pass.
 */
package com.jalvatra.geoopmobee.api.v2.service.Clients;

import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
import com.jalvatra.geoopmobee.api.v2.response.ClientResponse;
import com.jalvatra.geoopmobee.api.v2.response.EndpointAddItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.response.EndpointEditItemErrorHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.Api;
import com.jalvatra.geoopmobee.api.v2.service.Endpoint;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.ApiService;

import java.util.Iterator;

import retrofit.RetrofitError;

public class CreateModifyClientRemoteCommand extends PagedAction implements
        INetworkCommand
{

    /**
     * Used only to build the error handler for edits.
     */
    private final Endpoint<Client> _endpoint;

    public CreateModifyClientRemoteCommand()
    {

        Api service = GeoopSession.getApiService();
        _endpoint = service.getClientsEndpoint();

    }

    private boolean addClient(Client client, IObservableDao<Client> dao)
            throws Exception
    {

        try
        {

            // A client without an account gets one built from the logged-in user's account id
            // before it is sent.
            if (client.getAccount() == null)
            {

                client.setAccount(new Account(GeoopSession.getInstance().getLoggedUser().getAccountId()));

            }

            // The address is geocoded and its accuracy cleared before the request is built from
            // the client.
            Utils.tryGeoCodeAddress(client.getAddress());

            client.getAddress().setGeocodeAccuracy(null);

            ClientRequest clientRequest = new ClientRequest(client);

            ClientResponse response = ApiService
                    .IEndPoints(ApiService.Method.POST).createClient(clientRequest)
                    .execute().body();

            // Only a result equal to "success", ignoring case, counts; a null body or any other
            // result returns false without touching the database.
            if (response != null && "success".equalsIgnoreCase(response.getResult()))
            {

                GeoopApplication.dbFactory.handleApiResponse(response, client);

                return true;

            }

            return false;

        } catch (RetrofitError error)
        {

            // The handler sees the error first, then it is rethrown so execute can clear the
            // transit mark and stop.
            new EndpointAddItemErrorHandler<Client>(dao, client).handle(error);

            throw error;

        }

    }

    private boolean editClient(Client client, IObservableDao<Client> dao)
            throws Exception
    {

        try
        {

            // Same geocoding and request steps as addClient, sent as PATCH; unlike addClient, no
            // missing account is filled in.
            Utils.tryGeoCodeAddress(client.getAddress());

            client.getAddress().setGeocodeAccuracy(null);

            ClientRequest clientRequest = new ClientRequest(client);

            ClientResponse response = ApiService
                    .IEndPoints(ApiService.Method.PATCH)
                    .editClient(clientRequest).execute().body();

            if (response != null && "success".equalsIgnoreCase(response.getResult()))
            {

                GeoopApplication.dbFactory.handleApiResponse(response, client);

                return true;

            }

            return false;

        } catch (RetrofitError error)
        {

            // Unlike the add handler, the edit handler is also given the endpoint.
            new EndpointEditItemErrorHandler<Client>(dao, _endpoint, client)
                    .handle(error);

            throw error;

        }

    }

    public ActionPageResult execute(int i) throws Exception
    {

        IObservableDao<Client> clientsDao = GeoopApplication.dbFactory.getClientsRepository();

        // 2: queued as new
        Where<Client, Long> whereClause = clientsDao.queryBuilder().where();
        whereClause.eq("sync_status", 2);

        // ORMLite's query() loads all new-client rows as a list before any upload starts.
        Iterator<Client> clients = whereClause.query().iterator();

        int clientsAddedCount = 0;
        int clientsEditedCount = 0;

        while (clients.hasNext())
        {

            Client client = clients.next();

            try
            {

                if (addClient(client, clientsDao))
                {

                    clientsAddedCount++;

                }

            } catch (Throwable error)
            {

                // A failure clears the client's in-transit mark and is rethrown, so the clients
                // after it in either group wait for the next pass.
                ServiceManager.unsetInTransit(client);

                throw error;

            }

        }

        // 5: modified locally
        whereClause.reset();
        // The same where clause is reset and reused to select the modified clients.
        whereClause.eq("sync_status", 5);

        clients = whereClause.query().iterator();

        while (clients.hasNext())
        {

            Client client = clients.next();

            // Marked in transit while its edit is sent; this method clears the mark only on
            // failure.
            ServiceManager.setInTransit(client);

            try
            {

                if (editClient(client, clientsDao))
                {

                    clientsEditedCount++;

                }

            } catch (Throwable error)
            {

                ServiceManager.unsetInTransit(client);

                throw error;

            }

        }

        // When neither group had a success, including when both were empty, this message is
        // returned without the true flag.
        if (clientsAddedCount == 0 && clientsEditedCount == 0)
        {

            return new ActionPageResultSuccess("No changes detected.");

        }

        int clientsModifiedCount = (clientsAddedCount + clientsEditedCount);

        // Example: 2 added and 0 edited gives "Clients successfully created"; 1 and 1 gives
        // "Clients successfully created/updated"; 0 and 1 gives "Client successfully updated".
        String outputMessage = (clientsModifiedCount > 1 ? "Clients" : clientsModifiedCount > 0 ? "Client" : "")
                + " successfully " + (clientsAddedCount > 0 ? "created" : "")
                + ((clientsAddedCount > 0 && clientsEditedCount > 0) ? "/" : "")
                + (clientsEditedCount > 0 ? "updated" : "");

        return new ActionPageResultSuccess(outputMessage, true);

    }

}
