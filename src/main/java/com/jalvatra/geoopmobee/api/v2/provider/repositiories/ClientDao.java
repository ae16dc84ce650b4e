/*
 * Client DAO that wraps create, createIfNotExists and update in the model's onBeforeInsert and
 * onAfterInsert hooks. The inherited write and its change notification both run between the two
 * hooks.
 */
package com.jalvatra.geoopmobee.api.v2.provider.repositiories;

import com.j256.ormlite.support.ConnectionSource;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.sql.SQLException;

public class ClientDao extends ObservableDaoImpl<Client> implements IObservableDao<Client> {

	public ClientDao(ConnectionSource connectionSource, Class<Client> clientClass) throws SQLException {
		super(connectionSource, clientClass);
	}

	@Override
	public int create(Client data) throws SQLException {
		// The update override below uses these same insert hooks; if the write throws,
		// onAfterInsert is not called.
		data.onBeforeInsert();
		int create = super.create(data);
		data.onAfterInsert();
		return create;
	}

	@Override
	public Client createIfNotExists(Client data) throws SQLException {
		data.onBeforeInsert();
		Client client = super.createIfNotExists(data);
		data.onAfterInsert();
		return client;
	}

	@Override
	public int update(Client data) throws SQLException {
		data.onBeforeInsert();
		int update = super.update(data);
		data.onAfterInsert();
		return update;
	}

}
