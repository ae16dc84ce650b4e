/*
 * Client record mapped both to the "customers" table and to JSON, where each field's Jackson view
 * decides which serialized forms include it. Postal and mailing addresses are kept twice: as
 * Address objects for JSON and as flat columns for the database. onBeforeInsert copies the Address
 * objects into the columns before a write. getAddress and getMailingAddress build Address objects
 * from the columns on first use, so the two forms are only brought into line at those points.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.repositiories.ClientDao;
import com.jalvatra.geoopmobee.api.v2.utils.CollectionToIdSerializer;
import com.jalvatra.geoopmobee.api.v2.utils.ObjectToIdSerializer;

import java.util.Collection;

@JsonRootName("client")
@DatabaseTable(tableName = "customers", daoClass = ClientDao.class)
@JsonTypeName("client")
public class Client implements IdentityInterface, Item {


    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "client_code")
    private String clientCode;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "company")
    private String companyName;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "name_first")
    private String firstName;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "name_last")
    private String lastName;


    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "phone")
    private String phoneNumber;


    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "mobile")
    private String mobileNumber;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "fax")
    private String faxNumber;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "email")
    private String emailAddress;


    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "lead_source")
    private String leadSource;

    /**
     * Foreign key without auto refresh, so after a query only the account's id is populated. The
     * JSON form is written through ObjectToIdSerializer.
     */
    @JsonView({Views.POST.class})
    @JsonProperty
    @JsonSerialize(using = ObjectToIdSerializer.class)
    @DatabaseField(columnName = "account", foreign = true, foreignAutoRefresh = false)
    private Account account;


    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "url")
    private String url;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "businesstype")
    private String businessType;

    @JsonView({Views.POST.class})
    @JsonProperty
    @DatabaseField(columnName = "notes")
    private String notes;

    /**
     * The column defaults to 0 when no value is supplied.
     */
    @JsonProperty
    @DatabaseField(columnName = "jobs_count", defaultValue = "0")
    @JsonView({Views.INTERNAL.class})
    private int jobCount;

    /**
     * Self-reference to another client row. With foreignAutoRefresh, ORMLite loads the referenced
     * client's fields whenever this client is read, not just its id.
     */
    @JsonProperty
    @JsonSerialize(using = ObjectToIdSerializer.class)
    @DatabaseField(columnName = "billing_client", foreign = true, foreignAutoRefresh = true)
    @JsonView({Views.POST.class})
    private Client billingClient;

    @JsonProperty
    @DatabaseField(columnName = "sync_status", defaultValue = "0")
    @JsonView({Views.INTERNAL.class})
    private int synchStatus;

    /**
     * Lazy foreign collection. ORMLite queries the matching Job rows only when the collection is
     * iterated, not when the client is loaded.
     */
    @JsonProperty
    @JsonSerialize(using = CollectionToIdSerializer.class)
    @ForeignCollectionField(eager = false)
    @JsonView({Views.INTERNAL.class})
    private Collection<Job> jobs;

    @JsonProperty
    @DatabaseField(columnName = "updated")
    @JsonView({Views.INTERNAL.class})
    private int updated;

    /**
     * JSON-only, with no column behind it. Its stored form is the flat address fields below, which
     * onBeforeInsert fills and getAddress reads.
     */
    @JsonProperty
    private Address address;
    @JsonProperty
    private Address mailingAddress;

    /**
     * Primary key column "id", and the property carried in the PATCH view.
     */
    @JsonProperty
    @DatabaseField(columnName = "id", id = true)
    @JsonView({Views.PATCH.class})
    private long id;

    /**
     * Coordinates are boxed Floats, so a missing position stays null. onBeforeInsert only
     * overwrites them when the Address supplies a value, which means a null there keeps the
     * coordinates already held.
     */
    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "gps_lat")
    private Float latitude;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "gps_long")
    private Float longitude;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "address")
    private String addressLine1;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "suburb")
    private String addressLine2;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "postcode")
    private String postcode;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "city")
    private String city;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "state")
    private String state;

    /**
     * Mailing columns have no state or coordinates. As a result, getMailingAddress leaves those
     * Address fields unset, and any state put on the mailing Address is not stored.
     */
    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "mailing_address")
    private String mailingAddressLine1;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "mailing_suburb")
    private String mailingAddressLine2;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "mailing_postcode")
    private String mailingPostcode;

    @JsonView({Views.INTERNAL.class})
    @DatabaseField(columnName = "mailing_city")
    private String mailingCity;

    /**
     * Deletion flag stored as a column and included in the POST view.
     */
    @DatabaseField(columnName = "deleted")
    @JsonView({Views.POST.class})
    @JsonProperty
    private boolean deleted;

    public Client() {
    }

    /**
     * Calls getAddress and getMailingAddress first, so a null Address is built from the current
     * columns instead of throwing. The columns are then copied back from those objects. If no
     * Address was ever set, this round trip leaves the columns unchanged. An Address given through
     * setAddress replaces line, city, state and postcode even with nulls.
     */
    @Override
    public void onBeforeInsert() {
        getAddress();
        this.addressLine1 = this.address.getLine1();
        this.addressLine2 = this.address.getLine2();
        this.city = this.address.getCity();
        this.state = this.address.getState();
        this.postcode = this.address.getPostcode();

        if (this.address.getLatitude() != null) {
            this.latitude = this.address.getLatitude();
        }
        if (this.address.getLongitude() != null) {
            this.longitude = this.address.getLongitude();
        }

        getMailingAddress();
        this.mailingAddressLine1 = this.mailingAddress.getLine1();
        this.mailingAddressLine2 = this.mailingAddress.getLine2();
        this.mailingCity = this.mailingAddress.getCity();
        this.mailingPostcode = this.mailingAddress.getPostcode();
    }

    @Override
    public void onAfterInsert() {

    }

    public Account getAccount() {
        return account;
    }

    /**
     * Builds the Address from the flat columns only while address is null, then returns that
     * cached object. Later changes to the columns are not reflected in it until it is replaced or
     * set to null.
     */
    public Address getAddress() {
        if (this.address == null) {
            this.address = new Address();
            this.address.setCity(city);
            this.address.setState(state);
            this.address.setPostcode(postcode);
            this.address.setLine1(addressLine1);
            this.address.setLine2(addressLine2);
            this.address.setLatitude(latitude);
            this.address.setLongitude(longitude);
        }

        return this.address;
    }

    public Client getBillingClient() {
        return this.billingClient;
    }

    public String getBusinessType() {
        return this.businessType;
    }

    public String getClientCode() {
        return clientCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    @Override
    public long getId() {
        return this.id;
    }

    public int getJobCount() {
        return jobCount;
    }

    public Collection<Job> getJobs() {
        return jobs;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLeadSource() {
        return leadSource;
    }

    /**
     * Same lazy build as getAddress, but without state or coordinates, since no mailing columns
     * hold them.
     */
    public Address getMailingAddress() {
        if (this.mailingAddress == null) {
            this.mailingAddress = new Address();
            this.mailingAddress.setCity(mailingCity);
            this.mailingAddress.setPostcode(mailingPostcode);
            this.mailingAddress.setLine1(mailingAddressLine1);
            this.mailingAddress.setLine2(mailingAddressLine2);
        }

        return this.mailingAddress;
    }

    public void setMailingAddress(Address mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNotes() {
        return notes;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getSynchStatus() {
        return synchStatus;
    }

    public int getUpdated() {
        return updated;
    }

    public String getUrl() {
        return url;
    }

    public void setBillingClient(Client billingClient) {
        this.billingClient = billingClient;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Replaces the cached Address. The flat columns pick up its values only on the next
     * onBeforeInsert.
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setJobCount(int jobCount) {
        this.jobCount = jobCount;
    }

    public void setJobs(Collection<Job> jobs) {
        this.jobs = jobs;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Stored in the sync_status column, which defaults to 0.
     */
    @Override
    public void setSynchStatus(int synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Creates a client carrying only its id, with every other field at its default.
     */
    public Client(long id) {
        this.id = id;
    }
}
