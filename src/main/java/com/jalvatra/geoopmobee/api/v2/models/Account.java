/*
 * Minimal account reference that carries only a numeric id, stored in table "account" and read
 * through ObservableDaoImpl. The Item hooks and setSynchStatus have empty bodies, so insert
 * callbacks do nothing and any sync status passed in is discarded rather than stored.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.io.Serializable;

@JsonTypeName("account")
@DatabaseTable(tableName = "account", daoClass = ObservableDaoImpl.class)
public class Account implements IdentityInterface, Item, Serializable {

    /**
     * Primary key column "_id", and the only property in the PATCH view.
     */
    @JsonProperty
    @JsonView(Views.PATCH.class)
    @DatabaseField(columnName = "_id", id = true)
    private long id;

    public Account() {
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public Account(long id) {
        this.id = id;
    }

    @Override
    public void onAfterInsert() {

    }

    @Override
    public void onBeforeInsert() {

    }

    @Override
    public void setSynchStatus(int synchStatus) {

    }
}
