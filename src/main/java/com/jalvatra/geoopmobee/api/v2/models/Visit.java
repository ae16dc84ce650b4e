/*
 * Maps one visit both to the visits table through ORMLite and to a JSON body wrapped in a visit
 * root. Each JSON property carries a Views class, and Jackson writes it only when the active view
 * is that class or a subclass of it. POST fields appear in POST, PATCH, GET and INTERNAL output,
 * and the id appears from PATCH on. onSiteStatus appears only for GET, and created, modified,
 * notes, sync_status and updated appear only for INTERNAL. Account, job and user are foreign rows,
 * and notes is a lazy collection.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;
import com.jalvatra.geoopmobee.api.v2.utils.CollectionToIdSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.JsonDateSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.ObjectToIdSerializer;

import java.util.Collection;
import java.util.Date;

@JsonRootName("visit")
@JsonTypeName("visit")
@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "visits")
public class Visit implements IdentityInterface, Item {

    /**
     * The id is assigned, not generated, so a caller sets it through setId or the Visit(long)
     * constructor. Because it is a PATCH field, it is left out of POST bodies.
     */
    @JsonProperty("id")
    @JsonView(Views.PATCH.class)
    @DatabaseField(id = true, columnName = "_id")
    private long id;

    /**
     * Auto refresh is off, so a loaded visit holds an Account with only its id filled until the
     * account is refreshed.
     */
    @JsonProperty("account")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    @DatabaseField(foreign = true, foreignAutoRefresh = false, columnName = "account")
    private Account account;

    /**
     * Created and modified are indexed DATE columns, written through JsonDateSerializer for the
     * INTERNAL view only.
     */
    @JsonProperty("created")
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    @DatabaseField(dataType = DataType.DATE, columnName = "created", index = true)
    private Date created;

    @JsonProperty("modified")
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    @DatabaseField(dataType = DataType.DATE, columnName = "modified", index = true)
    private Date modified;

    @JsonProperty("deleted")
    @JsonView(Views.POST.class)
    @DatabaseField(columnName = "deleted", dataType = DataType.BOOLEAN, defaultValue = "false")
    private boolean deleted;

    @JsonProperty("details")
    @JsonView(Views.POST.class)
    @DatabaseField(columnName = "details")
    private String details;

    @JsonProperty("endTime")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    @DatabaseField(dataType = DataType.DATE, columnName = "endTime", index = true)
    private Date endTime;

    /**
     * Reading a visit also queries its Job and that job's foreign fields, up to three levels deep.
     */
    @JsonProperty("job")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    @DatabaseField(canBeNull = true, columnName = "job", foreign = true, foreignAutoRefresh = true
            , maxForeignAutoRefreshLevel = 3)
    private Job job;

    /**
     * Left out of the JSON when null.
     */
    @JsonProperty("label")
    @JsonView(Views.POST.class)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @DatabaseField(columnName = "label")
    private String label;

    /**
     * A lazy ORMLite collection, filled from Note rows whose foreign field points at this visit.
     * Each iteration queries the database instead of using a loaded list.
     */
    @JsonProperty("notes")
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(using = CollectionToIdSerializer.class)
    @ForeignCollectionField(eager = false)
    // ForeignCollection notes
    private Collection<Note> notes;

    /**
     * Only the GET view writes this. INTERNAL extends PATCH, not GET, so internal output omits it.
     */
    @JsonProperty("onSiteStatus")
    @JsonView(Views.GET.class)
    @DatabaseField(columnName = "onSiteStatus")
    private String onSiteStatus;

    /**
     * Nullable and indexed, like endTime, and written through JsonDateSerializer.
     */
    @JsonProperty("startTime")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    @DatabaseField(dataType = DataType.DATE, columnName = "startTime", index = true,
            canBeNull = true)
    private Date startTime;

    /**
     * Written only for the INTERNAL view; the column is indexed so rows can be selected by sync
     * state.
     */
    @JsonProperty("sync_status")
    @JsonView(Views.INTERNAL.class)
    @DatabaseField(columnName = "sync_status", index = true, defaultValue = "0",
            dataType = DataType.INTEGER)
    private int synchStatus = 0;

    @JsonProperty("updated")
    @JsonView(Views.INTERNAL.class)
    @DatabaseField(columnName = "updated", dataType = DataType.BOOLEAN, defaultValue = "true")
    private boolean updated;

    /**
     * The user key is written even when no user is set, and reading a visit auto-refreshes the
     * User row.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("user")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    @DatabaseField(canBeNull = true, columnName = "user", foreign = true, foreignAutoRefresh = true)
    private User user;

    /**
     * No-argument constructor, which ORMLite and Jackson need to create instances reflectively.
     */
    public Visit() {

    }

    public Visit(long id) {
        this.id = id;
    }

    public Account getAccount() {
        return account;
    }

    public Date getCreated() {
        return created;
    }

    public String getDetails() {
        return details;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public long getId() {
        return id;
    }

    public Job getJob() {
        return job;
    }

    public String getLabel() {
        return label;
    }

    public Date getModified() {
        return modified;
    }

    public Collection<Note> getNotes() {
        return notes;
    }

    public String getOnSiteStatus() {
        return onSiteStatus;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getSynchStatus() {
        return synchStatus;
    }

    public User getUser() {
        return user;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setNotes(Collection<Note> notes) {
        this.notes = notes;
    }

    public void setOnSiteStatus(String onSiteStatus) {
        this.onSiteStatus = onSiteStatus;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setSynchStatus(int synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setUser(User user) {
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
}
