/*
 * Keeps an SMS as a row in the sms table and converts it to the legacy SMS entity. Client, job and
 * user are stored as plain ids, not foreign objects, and the sync status starts at 0 both in
 * memory and as the column default.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoop.api.SMS;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "sms")
public class Sms implements IdentityInterface, Item {

    /**
     * The database generates this id on insert, so a new Sms holds 0 until it is created.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private long id;

    @DatabaseField(columnName = "customerid")
    private long client;

    @DatabaseField(columnName = "jobid")
    private long job;

    @DatabaseField(columnName = "mobiuserid")
    private long user;

    @DatabaseField(columnName = "message")
    private String message;

    @DatabaseField(columnName = "sync_status", index = true, defaultValue = "0", dataType = DataType.INTEGER)
    private int synchStatus = 0;

    public long getClient() {
        return client;
    }

    @Override
    public long getId() {
        return id;
    }

    public long getJob() {
        return job;
    }

    public String getMessage() {
        return message;
    }

    public int getSynchStatus() {
        return synchStatus;
    }

    public long getUser() {
        return user;
    }

    public void setClient(long client) {
        this.client = client;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setJob(long job) {
        this.job = job;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void setSynchStatus(int synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setUser(long user) {
        this.user = user;
    }

    /**
     * Item insert hooks; nothing is done before or after an insert.
     */
    @Override
    public void onBeforeInsert() {

    }

    @Override
    public void onAfterInsert() {

    }

    /*
     * Convert to entity
     */
    public static SMS convertToLegacyEntity(Sms sms) {

        SMS s = new SMS(new Values());
        // The local row id goes into the generic value map under _id, alongside the typed setters.
        s.setValue("_id", sms.getId());
        s.setCustomerId(sms.getClient());
        s.setJobId(sms.getJob());
        s.setMessage(sms.getMessage());

        // The user id is sent only when no client is set. For example, client 0 with user 7 sets
        // the mobiuser id to 7, while client 12 leaves it unset.
        if (sms.getClient() == 0)
            s.setMobiuserId(sms.getUser());

        return s;
    }
}
