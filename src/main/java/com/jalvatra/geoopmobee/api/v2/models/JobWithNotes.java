/*
 * Holds one job together with its notes as a Jackson-mapped model. Each public instance field
 * carries a JsonView tag (INTERNAL, GET, POST or PATCH) that decides which serialization views
 * include it. Account, clients and status are written through ObjectToIdSerializer, and dates
 * through JsonDateSerializer. Priority is kept as an int from 1 to 3, and getPriorityFromValue and
 * getPriorityValue turn it to and from the labels in kPriorityValues. isCompleted reads the type
 * of the linked Status, and the remaining methods are plain accessors over the public fields, so
 * callers may use either the fields or the methods.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvatra.geoopmobee.api.v2.utils.JsonDateSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.ObjectToIdSerializer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

@JsonRootName(value = "JobWithNotes")
@JsonTypeName(value = "jobsWithNotes")
public class JobWithNotes implements IdentityInterface, Item, Serializable {

	/**
	 * Order matters: index i holds the label for priority i + 1, so "High" is 1 and "Low" is 3.
	 * Both priority conversions below depend on this order.
	 */
	public static final String[] kPriorityValues = { "High", "Normal", "Low" };
	
	/**
	 * Deprecated and tagged with the INTERNAL view, like acceptedUser, statusLabel and theStatus.
	 */
	@JsonView(Views.INTERNAL.class)
	@Deprecated
	public long acceptedTime;
	
	@JsonView(Views.INTERNAL.class)
	@Deprecated
	public long acceptedUser;
	
	@JsonProperty(value = "account")
	@JsonSerialize(using = ObjectToIdSerializer.class)
	@JsonView(Views.POST.class)
	public Account account;
	
	@JsonProperty(value = "billingClient")
	@JsonSerialize(using = ObjectToIdSerializer.class)
	@JsonView(Views.POST.class)
	public Client billingClient;
	
	@JsonProperty(value = "client")
	@JsonSerialize(using = ObjectToIdSerializer.class)
	@JsonView(Views.POST.class)
	public Client client;
	
	@JsonProperty(value = "completedTime")
	@JsonView(Views.INTERNAL.class)
	public long completedTime;
	
	@JsonView(Views.GET.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date created;
	
	@JsonProperty(value = "deleted")
	@JsonView(Views.POST.class)
	public boolean deleted;
	
	@JsonProperty(value = "description")
	@JsonView(Views.POST.class)
	public String description;
	
	@JsonProperty(value = "endTime")
	@JsonView(Views.GET.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date endTime;
	
	@JsonProperty(value = "id")
	@JsonView(Views.PATCH.class)
	public long id;
	
	@JsonProperty(value = "jobId")
	@JsonView(Views.INTERNAL.class)
	public String jobId;
	
	@JsonProperty(value = "jobNumber")
	@JsonView(Views.POST.class)
	public String jobNumber;
	
	@JsonProperty(value = "metadata")
	@JsonView(Views.GET.class)
	public JobMetadata metadata;
	
	@JsonView(Views.GET.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date modified;
	
	@JsonProperty(value = "noteCount")
	@JsonView(Views.INTERNAL.class)
	public int noteCount;
	
	@JsonProperty(value = "notes")
	@JsonView(Views.GET.class)
	public Collection<Note> notes;
	
	/**
	 * 1 = High
	 * 2 = Normal
	 * 3 = Low
	 */
	@JsonProperty(value = "priority")
	@JsonView(Views.POST.class)
	public int priority;
	
	/**
	 * Private and without a JsonView or JsonProperty tag, unlike the other fields. It is reached
	 * only through isSelected and setSelected.
	 */
	private boolean isSelected;
	
	@JsonProperty(value = "startTime")
	@JsonView(Views.GET.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date startTime;
	
	@JsonProperty(value = "status")
	@JsonSerialize(using = ObjectToIdSerializer.class)
	@JsonView(Views.POST.class)
	public Status status;
	
	@JsonView(Views.INTERNAL.class)
	@Deprecated
	public String statusLabel;
	
	@JsonProperty(value = "synchStatus")
	@JsonView(Views.INTERNAL.class)
	public int synchStatus;
	
	@JsonView(Views.INTERNAL.class)
	@Deprecated
	public String theStatus;
	
	@JsonProperty(value = "title")
	@JsonView(Views.POST.class)
	public String title;
	
	@JsonProperty(value = "updated")
	@JsonView(Views.INTERNAL.class)
	public int updated;
	
	/**
	 * No-argument constructor, as Jackson's default deserialization needs. Every field starts at
	 * its Java default, so priority is 0 until it is set.
	 */
	public JobWithNotes() {	
	}

	/**
	 * Matches the label ignoring case and returns its index plus one, e.g. "low" matches index 2
	 * and gives 3. A null or unknown label matches nothing, because equalsIgnoreCase(null) is
	 * false, and falls back to 2 ("Normal").
	 */
	@JsonIgnore
	public static int getPriorityFromValue(String value) {
		for (int i = 0; i < kPriorityValues.length; i++) {
			if (kPriorityValues[i].equalsIgnoreCase(value)) {
				return (i + 1);
			}
		}
		return 2;
	}
	
	public long getAcceptedTime() {
		return acceptedTime;
	}

	public long getAcceptedUser() {
		return acceptedUser;
	}

	public Account getAccount() {
		return account;
	}

	public Client getBillingClient() {
		return billingClient;
	}

	public Client getClient() {
		return client;
	}

	public long getCompletedTime() {
		return completedTime;
	}

	public Date getCreated() {
		return created;
	}

	public String getDescription() {
		return description;
	}

	public Date getEndTime() {
		return endTime;
	}
	@Override
	public long getId() {
		return id;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public JobMetadata getMetadata() {
		return metadata;
	}

	public Date getModified() {
		return modified;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public Collection<Note> getNotes() {
		return notes;
	}

	public int getPriority() {
		return priority;
	}
	
	/**
	 * Inverse of getPriorityFromValue: priority 1 maps to position 0, which is "High". Any value
	 * outside 1 to 3, including the unset 0, fails the range check and yields kPriorityValues[2],
	 * "Low". This fallback differs from the 2 that getPriorityFromValue returns.
	 */
	@JsonIgnore
	public String getPriorityValue() {
		int position = getPriority() - 1;
		if (position >= 0 && position < kPriorityValues.length) {
			return kPriorityValues[position];
		}
		return kPriorityValues[2];
	}

	public Date getStartTime() {
		return startTime;
	}

	public Status getStatus() {
		return status;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public int getSynchStatus() {
		return synchStatus;
	}

	public String getTheStatus() {
		return theStatus;
	}

	public String getTitle() {
		return title;
	}

	public int getUpdated() {
		return updated;
	}

	/**
	 * A job counts as completed only when its status is set and the status type parses to 5. A
	 * null status gives -1 and so false. Integer.parseInt throws NumberFormatException when the
	 * type string is null or not a whole number, so a set status must have a numeric type.
	 */
	@JsonIgnore
	public boolean isCompleted() {
		return ((status != null) ? Integer.parseInt(status.getType()) : -1) == 5; 
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setAcceptedTime(long acceptedTime) {
		this.acceptedTime = acceptedTime;
	}

	public void setAcceptedUser(long acceptedUser) {
		this.acceptedUser = acceptedUser;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setBillingClient(Client billingClient) {
		this.billingClient = billingClient;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setCompletedTime(long completedTime) {
		this.completedTime = completedTime;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	public void setMetadata(JobMetadata metadata) {
		this.metadata = metadata;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public void setNotes(Collection<Note> notes) {
		this.notes = notes;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Empty override, so this model does no work in this insert hook; the same holds for
	 * onAfterInsert.
	 */
	@Override
	public void onBeforeInsert() {
	}

	@Override
	public void onAfterInsert() {
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}

	@Override
	public void setSynchStatus(int synchStatus) {
		this.synchStatus = synchStatus;
	}

	public void setTheStatus(String theStatus) {
		this.theStatus = theStatus;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUpdated(int updated) {
		this.updated = updated;
	}
	
	/**
	 * Builds a job that carries only its id; every other field keeps its default.
	 */
	public JobWithNotes(long id) {
		this.id = id;
	}
}
