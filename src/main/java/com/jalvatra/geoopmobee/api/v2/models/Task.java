/*
 * Caches a task definition in the tasks table, copied from the legacy API task by
 * convertFromLegacyEntity. The id is taken from the legacy task rather than generated, so the same
 * task always maps to the same row key.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "tasks")
public class Task implements IdentityInterface {

    @DatabaseField(id = true, columnName = "id")
    private long id;

    /**
     * This is a Float wrapper, so a missing rate can be stored as null rather than 0.
     */
    @DatabaseField(columnName = "charge_rate")
    private Float chargeRate;

    /**
     * Holds the legacy customer id as a raw long rather than a foreign object.
     */
    @DatabaseField(columnName = "customer")
    private long client;

    @DatabaseField(columnName = "default_description")
    private String defaultDescription;

    @DatabaseField(columnName = "description")
    private String description;

    public Float getChargeRate() {
        return chargeRate;
    }

    public long getClient() {
        return client;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setChargeRate(Float chargeRate) {
        this.chargeRate = chargeRate;
    }

    public void setClient(long client) {
        this.client = client;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /*
     * Converters
     */
    public static Task convertFromLegacyEntity(com.jalvatra.geoop.api.Task task) {
        // Copies field by field: the legacy customer id becomes client, and the other fields keep
        // their names.
        Task t = new Task();
        t.setId(task.getId());
        t.setChargeRate(task.getChargeRate());
        t.setClient(task.getCustomerId());
        t.setDefaultDescription(task.getDefaultDescription());
        t.setDescription(task.getDescription());
        return t;
    }
}
