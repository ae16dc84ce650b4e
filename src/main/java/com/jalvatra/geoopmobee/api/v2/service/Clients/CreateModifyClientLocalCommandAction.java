/*
 * Saves one client to the local database and marks it for upload. execute gives an unsaved client
 * a local id, sets its sync status, writes it through the clients repository, and requests an
 * upload when the row was created or updated.
 */
package com.jalvatra.geoopmobee.api.v2.service.Clients;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.Date;

public class CreateModifyClientLocalCommandAction extends LocalAction
		implements ILocalCommand {

	/**
	 * The last id handed out by nextLocalId, shared by every instance in the process.
	 */
	private static long _lastLocalId;

	private final Client _client;
	private final boolean _isModifyClient;

	public CreateModifyClientLocalCommandAction(Client client, boolean isModifyClient) {

		this._client = client;
		this._isModifyClient = isModifyClient;

	}

	public ActionPageResult execute(int i) throws Exception {

		// A client with id 0 gets an id in epoch seconds, for example 1700000000123 ms becomes
		// 1700000000, raised past any id already given out here.
		if (_client.getId() == 0) {
			_client.setId(nextLocalId());
		}

		// 2: queued as new, 5: modified locally
		int syncStatus = 2;

		// A modify keeps status 2 when the client has not been uploaded yet, so a new client that
		// is edited before sync is still sent as new and not as an edit.
		if (_isModifyClient && _client.getSynchStatus() != 2) {

			syncStatus = 5;

		}

		_client.setSynchStatus(syncStatus);

		IObservableDao<Client> dao = GeoopApplication.dbFactory.getClientsRepository();

		Dao.CreateOrUpdateStatus status = dao.createOrUpdate(_client);

		if (status.isCreated()) {

			dao.requestUpload();

			return new ActionPageResultSuccess("Client successfully created.");

		} else if (status.isUpdated()) {

			dao.requestUpload();

			return new ActionPageResultSuccess("Client successfully updated.");

		} else {

			// The row was neither created nor updated, so no upload is requested.
			return new ActionPageResultFailure(
					"The client could not be stored in the database.",
					4, true);

		}

	}

	/**
	 * Synchronized so two threads never get the same id. Example: with _lastLocalId at 1700000005
	 * and the clock giving 1700000000, the result is 1700000006.
	 */
	private static synchronized long nextLocalId() {
		long id = new Date().getTime() / 1000;
		if (id <= _lastLocalId) {
			id = _lastLocalId + 1;
		}
		_lastLocalId = id;
		return id;
	}

}
