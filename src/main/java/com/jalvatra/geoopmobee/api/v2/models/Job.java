/*
 * Stores a job as an ORMLite row in the jobs table and maps it to and from JSON through Jackson,
 * with most properties tagged by a Views class that decides which output shapes carry them. The
 * row keeps the address as flat columns, while callers work with an Address object: getAddress
 * builds and caches that object from the columns, and onBeforeInsert writes it back into them
 * along with any coordinates it holds. Static helpers rank jobs by distance from the device
 * position reported by BackgroundTrackingService, and translate between priority codes 1 to 3 and
 * their labels.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.repositiories.JobDao;
import com.jalvatra.geoopmobee.api.v2.utils.CollectionToIdSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.JsonDateSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.ObjectToIdSerializer;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

/**
 * The id column is declared as an id but not generated, so the key must be set on the object
 * before it is inserted.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
@DatabaseTable(tableName = "jobs", daoClass = JobDao.class)
@JsonRootName("job")
@JsonTypeName("job")
public class Job implements IdentityInterface, Item, Serializable {

    /**
     * Compare by coordinates with the current device position
     */
    public static class SortByCoordinate implements Comparator<Job> {

        /**
         * Read once in the constructor, so one comparator instance ranks every pair against the
         * same position even if the device moves during a sort.
         */
        private final Location lastKnownLocation;

        public SortByCoordinate() {
            this.lastKnownLocation = BackgroundTrackingService.getLastKnownLocation();
        }

        @Override
        public int compare(Job job, Job job2) {
            // Without a device fix every pair compares equal, so a stable sort keeps the input
            // order.
            if (lastKnownLocation == null) {
                return 0;
            }
            // The device position is narrowed to float to match the job coordinates; if it fails
            // the coordinate check, the values are reported as an error and every pair again
            // compares equal.
            float lastKnownLocationLat = (float) lastKnownLocation.getLatitude();
            float lastKnownLocationLon = (float) lastKnownLocation.getLongitude();
            if (!Utils.areCoordinatesOk(lastKnownLocationLat, lastKnownLocationLon)) {
                GeoopApplication.getBugTraker().logAndSendError(SortByCoordinate.class.getSimpleName(),
                        "lastKnownLocationLat(" + lastKnownLocationLat + ") - lastKnownLocationLon(" + lastKnownLocationLon + ")");
                return 0;
            }
            Float jobLat = job.getLatitude();
            Float jobLon = job.getLongitude();
            boolean jobCoordsOk = Utils.areCoordinatesOk(jobLat, jobLon);
            Float job2Lat = job2.getLatitude();
            Float job2Lon = job2.getLongitude();
            boolean job2CoordsOk = Utils.areCoordinatesOk(job2Lat, job2Lon);
            // A job with unusable coordinates sorts before one with usable coordinates, and two
            // such jobs tie; for example, a job without coordinates comes ahead of a job 50 m
            // away.
            if (!jobCoordsOk && !job2CoordsOk) {
                return 0;
            }
            if (!jobCoordsOk) {
                return -1;
            }
            if (!job2CoordsOk) {
                return 1;
            }
            // Both distances are measured from the same device position, so the nearer job sorts
            // first: 120 m against 800 m returns -1.
            float distance = Utils.distanceBetweenTwoCoordinatesInMeters(lastKnownLocationLat, lastKnownLocationLon, jobLat, jobLon);
            float distance2 = Utils.distanceBetweenTwoCoordinatesInMeters(lastKnownLocationLat, lastKnownLocationLon, job2Lat, job2Lon);
            if (distance < distance2) {
                return -1;
            } else if (distance > distance2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    // Label for each priority code, stored at index code minus one: code 1 is High, 2 is Normal
    // and 3 is Low.
    public static final String[] kPriorityValues = new String[]{"High", "Normal", "Low"};

    // Returns Double.MAX_VALUE when the job is null, its coordinates fail the check, or there is
    // no device fix, so any ordering by this value puts such jobs last. Otherwise the distance in
    // metres is divided by 1000 as a float, so 2500 m gives 2.5.
    public static double calculateDistanceFromCurrentPositionInKm(Job job) {
        if (job == null) {
            return Double.MAX_VALUE;
        }
        Float jobLat = job.getLatitude();
        Float jobLon = job.getLongitude();
        if (!Utils.areCoordinatesOk(jobLat, jobLon)) {
            return Double.MAX_VALUE;
        }
        Location lastKnownLocation = BackgroundTrackingService.getLastKnownLocation();
        if (lastKnownLocation == null) {
            return Double.MAX_VALUE;
        }
        float distance = Utils.distanceBetweenTwoCoordinatesInMeters(lastKnownLocation.getLatitude(),
                lastKnownLocation.getLongitude(), jobLat, jobLon);
        return distance / 1000f;
    }

    // Finds the label with a case-insensitive match and returns its index plus one, so high gives
    // 1 and LOW gives 3; null or an unknown label gives 2, because equalsIgnoreCase is false for
    // null.
    @JsonIgnore
    public static int getPriorityFromValue(final String value) {
        for (int i = 0; i < kPriorityValues.length; i++) {
            if (kPriorityValues[i].equalsIgnoreCase(value)) {
                return i + 1;
            }
        }
        return 2;
    }

    // Entity members

    @DatabaseField(columnName = "id", id = true)
    @JsonProperty("id")
    @JsonView(Views.PATCH.class)
    public long id;

    // Indexed, written through JsonDateSerializer and tagged with the GET view; modified below is
    // set up the same way.
    @DatabaseField(columnName = "created", index = true, dataType = DataType.DATE)
    @JsonView(Views.GET.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date created;

    @DatabaseField(columnName = "modified", index = true, dataType = DataType.DATE)
    @JsonView(Views.GET.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date modified;

    // Lazy ORMLite collection: its rows are read from the database when it is iterated, not when
    // the job loads, and JSON gets it through CollectionToIdSerializer.
    @ForeignCollectionField(eager = false)
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(using = CollectionToIdSerializer.class)
    public Collection<Visit> visits;

    // With foreignAutoRefresh off, a loaded job holds an Account with only its id filled in; its
    // other fields stay empty until that account is refreshed.
    @DatabaseField(columnName = "account", foreign = true, foreignAutoRefresh = false)
    @JsonProperty("account")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    public Account account;

    @DatabaseField(columnName = "jobid")
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    public String jobId;

    @DatabaseField(columnName = "description")
    @JsonProperty
    @JsonView(Views.POST.class)
    public String description;

    @DatabaseField(columnName = "job_number")
    @JsonProperty
    @JsonView(Views.POST.class)
    public String jobNumber;

    @DatabaseField(columnName = "external_id")
    @JsonProperty
    @JsonView(Views.POST.class)
    public String externalId;

    // Stored in column ref but named reference in JSON, and left out of JSON when null.
    @DatabaseField(columnName = "ref")
    @JsonProperty("reference")
    @JsonView(Views.POST.class)
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public String jobReference;

    @DatabaseField(columnName = "deleted")
    @JsonProperty
    @JsonView(Views.POST.class)
    public boolean deleted;

    // Holds a code from 1 to 3 that matches kPriorityValues; the column defaults to 2, but a Job
    // built in Java starts at 0, which getPriorityValue reads as Normal.
    @DatabaseField(columnName = "priority", defaultValue = "2")
    @JsonProperty
    @JsonView(Views.POST.class)
    public int priority;

    @DatabaseField(columnName = "title")
    @JsonProperty
    @JsonView(Views.POST.class)
    public String title;

    // Loaded together with the job because foreignAutoRefresh is on, may be null, and is written
    // to JSON through ObjectToIdSerializer; billingClient below works the same way.
    @DatabaseField(columnName = "customerid", foreign = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    public Client client;

    @DatabaseField(columnName = "bill_customer", foreign = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    public Client billingClient;

    // Has no column of its own and is kept only through the flat address fields below, which
    // onBeforeInsert fills from it.
    @JsonProperty
    public Address address;

    // Column status holds this legacy string, while the JSON property status maps to the Status
    // field further down; keep the two apart when renaming either.
    @DatabaseField(columnName = "status")
    @Deprecated
    @JsonView(Views.INTERNAL.class)
    public String theStatus;

    @DatabaseField(columnName = "updated")
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    public int updated;

    @DatabaseField(columnName = "status_label")
    @Deprecated
    @JsonView(Views.INTERNAL.class)
    public String statusLabel;

    @Deprecated
    @DatabaseField(columnName = "creatortype")
    @JsonView(Views.INTERNAL.class)
    public int creatorType;

    @DatabaseField(columnName = "creatorid")
    @JsonProperty("creatorId")
    @JsonView(Views.INTERNAL.class)
    public int creator;

    @DatabaseField(columnName = "accepted_user")
    @Deprecated
    @JsonView(Views.INTERNAL.class)
    public long acceptedUser;

    @DatabaseField(columnName = "accepted_time")
    @Deprecated
    @JsonView(Views.INTERNAL.class)
    public long acceptedTime;

    @DatabaseField(columnName = "accepted_gps")
    @Deprecated
    @JsonView(Views.INTERNAL.class)
    public String acceptedGps;

    @DatabaseField(columnName = "time_completed")
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    public long completedTime;

    // Flat address columns: getAddress reads them only while address is null, and onBeforeInsert
    // overwrites them from the address object.
    @DatabaseField(columnName = "address")
    @JsonView(Views.INTERNAL.class)
    private String addressLine1;

    @DatabaseField(columnName = "suburb")
    @JsonView(Views.INTERNAL.class)
    private String addressLine2;

    @DatabaseField(columnName = "city")
    @JsonView(Views.INTERNAL.class)
    private String addressCity;

    @DatabaseField(columnName = "state")
    @JsonView(Views.INTERNAL.class)
    private String addressState;

    @DatabaseField(columnName = "postcode")
    @JsonView(Views.INTERNAL.class)
    private String addressPostcode;

    // Boxed so that null can mean no coordinate, and NON_NULL keeps a missing value out of JSON.
    @DatabaseField(columnName = "gps_lat")
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
    public Float latitude;

    @DatabaseField(columnName = "gps_long")
    @JsonView(Views.INTERNAL.class)
    @JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
    public Float longitude;

    @DatabaseField(columnName = "time_job")
    @JsonView(Views.GET.class)
    @JsonProperty
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date startTime;

    @DatabaseField(columnName = "time_arrival")
    @JsonView(Views.GET.class)
    @JsonProperty
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date endTime;

    @DatabaseField(columnName = "note_count", defaultValue = "0")
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    public int noteCount;

    // Appears as status in JSON and is loaded with the job; isCompleted decides from its type.
    @DatabaseField(columnName = "status_label_id", foreign = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty("status")
    @JsonView(Views.POST.class)
    @JsonSerialize(using = ObjectToIdSerializer.class)
    public Status status;

    // Column sync_status defaults to 0 and is changed through the interface method setSynchStatus.
    @DatabaseField(columnName = "sync_status", defaultValue = "0")
    @JsonProperty
    @JsonView(Views.INTERNAL.class)
    public int synchStatus;

    // Counts for this job, kept in job_metadata and loaded along with the job.
    @DatabaseField(columnName = "metadata_id", foreign = true, foreignAutoRefresh = true)
    @JsonProperty
    @JsonView(Views.GET.class)
    public JobMetadata metadata;

    // Builds a job that holds only its key; ORMLite and Jackson create instances through the
    // no-argument constructor below.
    public Job(long id) {
        this.id = id;
    }

    public Job() {

    }

    public String getAcceptedGps() {
        return acceptedGps;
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

    // Built once from the flat columns and then cached, so later changes made through the flat
    // setters do not appear in the returned object until address is replaced. Coordinates are
    // copied only when present, otherwise the Address keeps its own defaults. Never returns null.
    public Address getAddress() {
        if (address == null) {
            Address tmpAddress = new Address();
            tmpAddress.setCity(addressCity);
            tmpAddress.setState(addressState);
            tmpAddress.setPostcode(addressPostcode);
            tmpAddress.setLine1(addressLine1);
            tmpAddress.setLine2(addressLine2);
            if (latitude != null) {
                tmpAddress.setLatitude(latitude);
            }
            if (longitude != null) {
                tmpAddress.setLongitude(longitude);
            }
            address = tmpAddress;
        }
        return address;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressPostcode() {
        return addressPostcode;
    }

    public String getAddressState() {
        return addressState;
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

    public int getCreator() {
        return creator;
    }

    public int getCreatorType() {
        return creatorType;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getExternalId() {
        return externalId;
    }

    @SuppressWarnings("NullableProblems")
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

    public String getJobReference() {
        return jobReference;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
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

    public int getPriority() {
        return priority;
    }

    @JsonIgnore
    public String getPriorityValue() {
        // Turns the 1-based code into an index. Codes outside 1 to 3, including the int default 0,
        // fall back to index 1, which is "Normal". For example, priority 1 gives "High".
        int index = getPriority();
        index--;
        if (index < 0 || index >= kPriorityValues.length) {
            index = 1;
        }
        return kPriorityValues[index];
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

    public Collection<Visit> getVisits() {
        return visits;
    }

    @JsonIgnore
    public boolean isCompleted() {
        // With no status the type is -1, so the job counts as not completed; a type that is not a
        // number makes Integer.parseInt throw NumberFormatException.
        int statusType = status != null ? Integer.parseInt(status.getType()) : -1;
        // status type 5 marks a completed job
        return statusType == 5;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void onAfterInsert() {
    }

    // Calls getAddress first so that address is not null for the reads below; without this call, a
    // job whose address was never set would throw at the first read. The flat columns are copied
    // before the geocoding attempt.
    @Override
    public void onBeforeInsert() {
        getAddress();
        addressLine1 = address.getLine1();
        addressLine2 = address.getLine2();
        addressCity = address.getCity();
        addressState = address.getState();
        addressPostcode = address.getPostcode();

        // Coordinates on the address replace the stored ones only when they are not null, so if
        // the address still has none after this call, the earlier latitude and longitude are kept.
        Utils.tryGeoCodeAddress(address);

        if (address.getLatitude() != null) {
            latitude = address.getLatitude();
        }
        if (address.getLongitude() != null) {
            longitude = address.getLongitude();
        }
    }

    public void setAcceptedGps(String acceptedGps) {
        this.acceptedGps = acceptedGps;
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

    // Replaces the cached address; the flat columns follow only on the next onBeforeInsert.
    public void setAddress(Address address) {
        this.address = address;
    }

    // The flat address setters change only the columns, and an address already cached by
    // getAddress is not updated.
    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressPostcode(String addressPostcode) {
        this.addressPostcode = addressPostcode;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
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

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public void setCreatorType(int creatorType) {
        this.creatorType = creatorType;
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

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @SuppressWarnings("NullableProblems")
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

    public void setJobReference(String jobReference) {
        this.jobReference = jobReference;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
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

    public void setPriority(int priority) {
        this.priority = priority;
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

    // Overrides an interface method, so code that works through that interface can set column
    // sync_status.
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

    public void setVisits(Collection<Visit> visits) {
        this.visits = visits;
    }
}
