/*
 * Job DAO that wraps create, createIfNotExists and update in the model's onBeforeInsert and
 * onAfterInsert hooks. The inherited write and its change notification both run between the two
 * hooks.
 */
package com.jalvatra.geoopmobee.api.v2.provider.repositiories;

import com.j256.ormlite.support.ConnectionSource;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.sql.SQLException;

public class JobDao extends ObservableDaoImpl<Job> implements IObservableDao<Job> {

	public JobDao(ConnectionSource connectionSource, Class<Job> jobClass) throws SQLException {
		super(connectionSource, jobClass);
	}

	@Override
	public int create(Job data) throws SQLException {
		// The update override below uses these same insert hooks; if the write throws,
		// onAfterInsert is not called.
		data.onBeforeInsert();
		int create = super.create(data);
		data.onAfterInsert();
		return create;
	}

	@Override
	public Job createIfNotExists(Job data) throws SQLException {
		data.onBeforeInsert();
		Job job = super.createIfNotExists(data);
		data.onAfterInsert();
		return job;
	}

	@Override
	public int update(Job data) throws SQLException {
		data.onBeforeInsert();
		int update = super.update(data);
		data.onAfterInsert();
		return update;
	}

}
