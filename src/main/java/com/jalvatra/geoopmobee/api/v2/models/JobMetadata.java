/*
 * Holds per-job counts of parts, charges, payments, visits, documents, notes, parcels and assigned
 * visits, stored as a row of job_metadata through ObservableDaoImpl and read from JSON. A Job
 * points to one such row through its metadata field, which ORMLite loads together with the job.
 * Two getters add some of the counts together, and the other members are plain accessors for
 * single counts.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.io.Serializable;

/**
 * JSON properties that match no field are skipped instead of making deserialization fail.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "job_metadata")
@JsonRootName("metadata")
@JsonTypeName("metadata")
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobMetadata implements IdentityInterface, Serializable {

    // Generated by ORMLite on insert, so a new instance holds 0 until it is saved; it is tagged
    // with the INTERNAL view.
    @DatabaseField(columnName = "_id", generatedId = true)
    @JsonView(Views.INTERNAL.class)
    private long id;

    // Each count is both a JSON property and a column of the same name.
    @JsonProperty
    @DatabaseField(columnName = "partsCount")
    private long partsCount;

    @JsonProperty
    @DatabaseField(columnName = "chargesCount")
    private long chargesCount;

    @JsonProperty
    @DatabaseField(columnName = "paymentsCount")
    private long paymentsCount;

    @JsonProperty
    @DatabaseField(columnName = "visitsCount")
    private long visitsCount;

    @JsonProperty
    @DatabaseField(columnName = "documentsCount")
    private long documentsCount;

    @JsonProperty
    @DatabaseField(columnName = "notesCount")
    private long notesCount;

    @JsonProperty
    @DatabaseField(columnName = "parcelsCount")
    private long parcelsCount;

    @JsonProperty
    @DatabaseField(columnName = "assignedVisitsCount")
    private long assignedVisitsCount;

    // Adds parts, payments and charges, so 2, 1 and 3 give 6; visits, parcels and notes are not
    // included.
    public long getAllItems() {
        return partsCount + paymentsCount + chargesCount;
    }

    // Adds notes and documents, so 4 notes and 2 documents give 6.
    public long getAllNotes() {
        return notesCount + documentsCount;
    }

    public long getAssignedVisitsCount() {
        return assignedVisitsCount;
    }

    public long getChargesCount() {
        return chargesCount;
    }

    public long getDocumentsCount() {
        return documentsCount;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public long getId() {
        return id;
    }

    public long getNotesCount() {
        return notesCount;
    }

    public long getParcelsCount() {
        return parcelsCount;
    }

    public long getPartsCount() {
        return partsCount;
    }

    public long getPaymentsCount() {
        return paymentsCount;
    }

    public long getVisitsCount() {
        return visitsCount;
    }

    public void setAssignedVisitsCount(long assignedVisitsCount) {
        this.assignedVisitsCount = assignedVisitsCount;
    }

    public void setChargesCount(long chargesCount) {
        this.chargesCount = chargesCount;
    }

    public void setDocumentsCount(long documentsCount) {
        this.documentsCount = documentsCount;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setNotesCount(long notesCount) {
        this.notesCount = notesCount;
    }

    public void setParcelsCount(long parcelsCount) {
        this.parcelsCount = parcelsCount;
    }

    public void setPartsCount(long partsCount) {
        this.partsCount = partsCount;
    }

    public void setPaymentsCount(long paymentsCount) {
        this.paymentsCount = paymentsCount;
    }

    public void setVisitsCount(long visitsCount) {
        this.visitsCount = visitsCount;
    }
}
