/*
 * Event record exchanged as JSON only, with no table mapping. Each field maps one to one to a JSON
 * property. Times are kept as unparsed strings, and job and user are boxed Longs that may be null.
 * account, createdBy and modifiedBy are primitive longs that stay 0 when the property is absent.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EventData implements IdentityInterface {

    @JsonProperty
    private long account;
    @JsonProperty
    private String created;
    @JsonProperty
    private long createdBy;
    @JsonProperty
    private String endTime;
    /**
     * Read from and written to the JSON key "id", which also backs the IdentityInterface
     * accessors.
     */
    @JsonProperty("id")
    private long id;
    @JsonProperty
    private Long job;
    @JsonProperty
    private String label;
    @JsonProperty
    private String modified;
    @JsonProperty
    private long modifiedBy;
    /**
     * Start and end times are the raw strings from JSON. Nothing here parses, validates or
     * compares them.
     */
    @JsonProperty
    private String startTime;
    @JsonProperty
    private Long user;
    @JsonProperty
    private boolean deleted;
    /**
     * Integer type code passed through as received; no value is interpreted in this class.
     */
    @JsonProperty
    private int type;
    /**
     * Mapped to the JSON key "default", which cannot be a Java field name because it is a keyword.
     * It is read back through isDefault and written through setDefault.
     */
    @JsonProperty("default")
    private boolean isDefault;

    public long getAccount() {
        return account;
    }

    public String getCreated() {
        return created;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public String getEndTime() {
        return endTime;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long getJob() {
        return job;
    }

    public String getLabel() {
        return label;
    }

    public String getModified() {
        return modified;
    }

    public long getModifiedBy() {
        return modifiedBy;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }

    public Long getUser() {
        return user;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setJob(Long job) {
        this.job = job;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setModifiedBy(long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(Long user) {
        this.user = user;
    }
}
