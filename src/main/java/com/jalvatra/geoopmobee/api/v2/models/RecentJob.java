/*
 * Records a job in the recent_jobs table with a timestamp. The job column is unique, so each job
 * has at most one row, and the timestamp column is indexed.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "recent_jobs")
public class RecentJob implements IdentityInterface {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "timestamp", index = true, dataType = DataType.DATE)
    private Date timestamp;

    /**
     * Only the job id is stored in this column. With auto refresh, ORMLite queries the Job and its
     * own foreign fields, up to three levels deep, whenever a row is read.
     */
    @DatabaseField(canBeNull = true, columnName = "jobid", foreign = true, unique = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Job job;

    @Override
    public long getId() {
        return id;
    }

    public Job getJob() {
        return job;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
