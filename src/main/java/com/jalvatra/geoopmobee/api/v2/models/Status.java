/*
 * Persists a job status label in the statuses table, keyed by an assigned status label id, and
 * acts as its own Comparator for sorting statuses. The type is held as a string, but compare
 * parses it as an integer. The numeric type constants run from 2 to 5.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.io.Serializable;
import java.util.Comparator;

@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "statuses")
public class Status implements IdentityInterface, Item, Comparator<Status>, Serializable {

    public static final int kActiveType = 2;
    public static final int kInProgressType = 3;
    public static final int kOnHoldType = 4;
    public static final int kCompletedType = 5;

    @DatabaseField(id = true, columnName = "status_label_id")
    private long id;

    @DatabaseField(columnName = "status_label")
    private String label;

    @DatabaseField(columnName = "status_type")
    private String type;

    /**
     * Updated and sync status are written to JSON only when serializing with the INTERNAL view.
     */
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    @DatabaseField(columnName = "updated")
    private int updated;

    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    @DatabaseField(columnName = "sync_status", defaultValue = "0")
    private int synchStatus;

    public Status() {

    }

    /**
     * Sets only the id. Label and type stay null, so compare cannot parse the type of such an
     * instance.
     */
    public Status(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getSynchStatus() {
        return synchStatus;
    }

    public String getType() {
        return type;
    }

    public int getUpdated() {
        return updated;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setSynchStatus(int synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    @Override
    public void onBeforeInsert() {

    }

    @Override
    public void onAfterInsert() {

    }

    /**
     * Orders by numeric type, then by id. The instance's own fields are ignored, so any Status can
     * serve as the comparator. The type must hold a decimal integer, because Integer.valueOf
     * throws otherwise. For example, type "2" with id 9 sorts before type "3" with id 1, and two
     * type "4" rows with ids 5 and 8 compare as -1.
     */
    @Override
    public int compare(Status lhs, Status rhs) {
        // Sort by type first
        int lhsType = Integer.valueOf(lhs.getType());
        int rhsType = Integer.valueOf(rhs.getType());

        if (lhsType < rhsType)
            return -1;
        else
            if (lhsType > rhsType)
                return 1;

        // Sort by Id second
        if (lhs.getId() < rhs.getId())
            return -1;
        else if (lhs.getId() > rhs.getId())
            return 1;

        return 0;
    }
}
