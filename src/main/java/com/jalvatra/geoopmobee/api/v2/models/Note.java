/*
 * Represents one job note as an ORMLite row in the "notes" table and as a Jackson-serialised
 * object; the @JsonIgnore getters are derived values. A note can be a plain note, part, time,
 * timer, payment, parcel, invoice or quote entry, stored as strings in noteType and status.
 * Instances come from the ORM, from convertFromLegacyEntity, which maps the older API Note, or
 * from convertFromRawResult, which maps a positional string row. convertToLegacyEntity maps the
 * other way. Assigning a visit always runs checkVisitJobOnAssign, which compares the visit's job
 * with this note's job, so callers set the job before the visit. The charges fields and the
 * lost-child flag have no table column and are filled only from raw rows.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import roboguice.util.Ln;

import timber.log.Timber;

@DatabaseTable(tableName = Note.TABLE_NAME, daoClass = ObservableDaoImpl.class)
public class Note implements IdentityInterface {

    public static final String TABLE_NAME = "notes";
    public static final String COL_ID = "id";
    public static final String COL_JOB = "jobid";
    public static final String COL_VISIT = "job_users_id";
    public static final String COL_USER = "mobiuserid";
    public static final String COL_START_TIME = "time_start";
    public static final String COL_QUANTITY = "quantity";
    public static final String COL_TASK = "task_id";
    public static final String COL_INVOICE = "invoice";
    public static final String COL_INVOICE_ID = "invoiceid";
    public static final String COL_INTEGRATION_KEY = "integration_key";
    public static final String COL_ITEM_CODE = "item_code";
    public static final String COL_NOTE_TYPE = "note_type";
    public static final String COL_UNIT_COST = "unit_cost";
    public static final String COL_TOTAL = "total";
    public static final String COL_SUBTOTAL = "sub_total";
    public static final String COL_TAX = "tax";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_NAME_FIRST = "name_first";
    public static final String COL_NAME_LAST = "name_last";
    public static final String COL_COMPANY = "company";
    public static final String COL_FILE_TYPE = "file_type";
    public static final String COL_MEDIA = "media";
    public static final String COL_DELETE = "delete";
    public static final String COL_DELFILE = "delfile";
    public static final String COL_STATUS = "status";
    public static final String COL_PARENT_ID = "parentid";
    public static final String COL_USER_IMAGE = "user_image";
    public static final String COL_UPDATED = "updated";
    public static final String COL_BARCODE = "barcode";
    public static final String COL_SYNCH_STATUS = "sync_status";
    public static final String COL_GEO_PAY_INVOICE_NUMBER = "geo_pay_invoice_number";
    public static final String COL_GEO_PAY_ADD_FEES = "geo_pay_add_fees";
    public static final String COL_GEO_PAY_SMS_CHANNEL = "geo_pay_sms_channel";
    public static final String COL_GEO_PAY_EMAIL_CHANNEL = "geo_pay_email_channel";

    /**
     * These names belong to fields marked persisted = false, so they have no table column. Only
     * convertFromRawResult fills them, from indices 29 to 34 of a raw row.
     */
    public static final String CHARGES_TOTAL = "charges_total";
    public static final String CHARGES_SUB_TOTAL = "charges_sub_total";
    public static final String CHARGES_TAX = "charges_tax";
    public static final String CHARGES_COUNT = "charges_count";
    public static final String CHARGES_QUANTITY = "charges_quantity";
    public static final String IS_LOST_CHILD = "is_lost_child";

    /**
     * toString gives the lowercase strings kept in the noteType column. NOTE_INVOICE maps to
     * "invoice" and NOTE_QUOTE to "quote". NOTE and UNKNOWN both map to "note".
     */
    public static enum NoteType {
        NOTE, PART, TIME, TIMER, PAYMENT, PARCEL, UNKNOWN, NOTE_INVOICE, NOTE_QUOTE;

        /**
         * Matches case-insensitively against toString rather than the constant name, so "Invoice"
         * gives NOTE_INVOICE while "NOTE_INVOICE" matches nothing. Null or unmatched input gives
         * NOTE. UNKNOWN is never returned, because NOTE comes first in values() and has the same
         * string "note".
         */
        private static NoteType fromString(String type) {
            if (type != null) {
                for (NoteType nt : NoteType.values()) {
                    if (nt.toString().toLowerCase().equals(type.toLowerCase())) {
                        return nt;
                    }
                }
            }
            return NOTE;
        }

        @Override
        public String toString() {
            // The default branch covers both NOTE and UNKNOWN.
            switch (this) {
                case PART:
                    return "part";
                case TIME:
                    return "time";
                case TIMER:
                    return "timer";
                case NOTE_QUOTE:
                    return "quote";
                case NOTE_INVOICE:
                    return "invoice";
                case PAYMENT:
                    return "payment";
                case PARCEL:
                    return "parcel";
                default:
                    return "note";
            }
        }
    }

    /**
     * toString equals the constant name, and fromString compares ignoring case, so "quote" gives
     * QUOTE. Null, unmatched text and the column default "0" all give DEFAULT.
     */
    public static enum Status {
        DEFAULT, QUOTE;

        public static Status fromString(String status) {
            if (status != null) {
                for (Status s : Status.values()) {
                    if (s.toString().toLowerCase().equals(status.toLowerCase())) {
                        return s;
                    }
                }
            }
            return DEFAULT;
        }

        @Override
        public String toString() {
            switch (this) {
                case QUOTE:
                    return "QUOTE";
                default:
                    return "DEFAULT";
            }
        }
    }

    /**
     * The primary key is not generated, so the caller or a converter supplies it. equals and
     * hashCode use only this value.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;
    @DatabaseField(columnName = COL_JOB)
    private long job;
    /**
     * The table stores only the visit's id, in job_users_id, and the column may be null. When the
     * note is read, ORMLite refreshes the visit and its own foreign fields up to three levels
     * deep.
     */
    @DatabaseField(columnName = COL_VISIT, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, canBeNull = true)
    private Visit visit;
    @DatabaseField(columnName = COL_USER)
    private long user;
    /**
     * These four GeoPay fields travel through both legacy converters and raw rows at indices 35 to
     * 38.
     */
    @DatabaseField(columnName = COL_GEO_PAY_INVOICE_NUMBER)
    private java.lang.String geoPayInvoiceNumber;
    @DatabaseField(columnName = COL_GEO_PAY_ADD_FEES)
    private boolean geoPayAddFees;
    @DatabaseField(columnName = COL_GEO_PAY_SMS_CHANNEL)
    private boolean geoPaySmsChannel;
    @DatabaseField(columnName = COL_GEO_PAY_EMAIL_CHANNEL)
    private boolean geoPayEmailChannel;
    /**
     * The GeoPay constructor sets this value in seconds: for example, 5,500 ms from Date.getTime()
     * becomes 5.
     */
    @DatabaseField(columnName = COL_START_TIME, defaultValue = "0")
    private long startTime;
    @DatabaseField(columnName = COL_QUANTITY, defaultValue = "0")
    private float quantity;
    /**
     * Boxed so a note can have no task. A raw row with a null task column keeps it null rather
     * than failing to parse.
     */
    @DatabaseField(columnName = COL_TASK)
    private Long task;
    @DatabaseField(columnName = COL_INVOICE)
    private boolean invoice;
    /**
     * Any value above 0 makes isInvoiced true, independently of the invoice flag above.
     */
    @DatabaseField(columnName = COL_INVOICE_ID)
    private long invoiceId;
    @DatabaseField(columnName = COL_INTEGRATION_KEY)
    private String integrationKey;
    @DatabaseField(columnName = COL_ITEM_CODE)
    private String itemCode;
    /**
     * Kept as raw text. getNoteTypeEnumerated converts it, and convertToLegacyEntity passes it on
     * unchanged.
     */
    @DatabaseField(columnName = COL_NOTE_TYPE)
    private String noteType;
    /**
     * Boxed so that "no unit cost" stays distinct from 0. A null raw column maps to null.
     */
    @DatabaseField(columnName = COL_UNIT_COST)
    private Float unitCost;
    @DatabaseField(columnName = COL_TOTAL)
    private float total;
    @DatabaseField(columnName = COL_SUBTOTAL)
    private float subTotal;
    @DatabaseField(columnName = COL_TAX)
    private float tax;
    @DatabaseField(columnName = COL_DESCRIPTION)
    private String description;
    @DatabaseField(columnName = COL_NAME_FIRST)
    private String firstName;
    @DatabaseField(columnName = COL_NAME_LAST)
    private String lastName;
    @DatabaseField(columnName = COL_COMPANY)
    private String company;
    @DatabaseField(columnName = COL_FILE_TYPE)
    private String fileType;
    @DatabaseField(columnName = COL_MEDIA)
    private String media;
    @DatabaseField(columnName = COL_DELETE, defaultValue = "false")
    private boolean delete;
    @DatabaseField(columnName = COL_DELFILE)
    private boolean deleteFile;
    /**
     * The column default "0" matches no Status, so getStatusEnumerated reads it as DEFAULT.
     */
    @DatabaseField(columnName = COL_STATUS, defaultValue = "0")
    private String status;
    @DatabaseField(columnName = COL_PARENT_ID)
    private long parentId;
    @DatabaseField(columnName = COL_USER_IMAGE)
    private String userImage;
    /**
     * The legacy entity carries updated and sync_status as generic keyed values rather than typed
     * fields.
     */
    @DatabaseField(columnName = COL_UPDATED, defaultValue = "0")
    private int updated;
    @DatabaseField(columnName = COL_SYNCH_STATUS, defaultValue = "0")
    private int synchStatus;
    @DatabaseField(columnName = COL_BARCODE)
    private String barcode;
    /**
     * The persisted = false fields hold values read from raw rows and are never written back to
     * the table.
     */
    @DatabaseField(columnName = CHARGES_TOTAL, persisted = false)
    private float chargesTotal;
    @DatabaseField(columnName = CHARGES_SUB_TOTAL, persisted = false)
    private float chargesSubTotal;
    @DatabaseField(columnName = CHARGES_COUNT, persisted = false)
    private int chargesCount;
    @DatabaseField(columnName = CHARGES_QUANTITY, persisted = false)
    private float chargesQuantity;
    @DatabaseField(columnName = CHARGES_TAX, persisted = false)
    private float chargesTax;
    @DatabaseField(columnName = IS_LOST_CHILD, persisted = false)
    private boolean isLostChild;

    /**
     * Exists only in memory: there is no column, Jackson ignores its accessors, and no converter
     * copies it.
     */
    private boolean isSelected;

    /**
     * This no-arg constructor is the one ORMLite and both from-converters call. It records the
     * current call stack, which toString prints.
     */
    public Note() {
        stackTraceWhenCreated= Thread.currentThread().getStackTrace();
    }


    /**
     * Neither stack-trace field is persisted. The field initialiser runs before each constructor
     * body, so this stays null only for the GeoPay constructor, which records no trace.
     */
    public StackTraceElement[] stackTraceWhenCreated = null;
    public StackTraceElement[] stackTraceWhenVisitSet;

    /**
     * Sets the key and records the creating call stack, just as the no-arg constructor does.
     */
    public Note(long id) {
        this.id = id;
        stackTraceWhenCreated = Thread.currentThread().getStackTrace();
    }


    /**
     * Joins the id and file type: id 42 with fileType "jpg" gives "42.jpg". It returns "" whenever
     * media is null or empty, even if a file type is set.
     */
    @JsonIgnore
    public String getAttachmentName() {
        return hasAttachment() ? String.valueOf(id) + "." + fileType : "";
    }

    /**
     * Builds a GeoPay payment note: item code "GeoPay", type "payment", the session's user and the
     * current time in seconds. Id, job and visit stay unset, and no creation stack trace is
     * recorded.
     */
    public Note(boolean geoPay) {
        setItemCode("GeoPay");
        setNoteType(NoteType.PAYMENT.toString());
        setUser(GeoopSession.getUserId());
        setStartTime(new Date().getTime() / 1000);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getJob() {
        return job;
    }

    public void setJob(long job) {
        this.job = job;
    }

    public Visit getVisit() {
        return visit;
    }

    /**
     * Checks run in this order: record the stack trace, then skip a null visit, then skip a job of
     * 0 or -1. After that it reads the visit's job id, using -1 when it cannot be read. Both ids
     * must be above 0 and pass Utils.isIDServerID_Millis or Utils.isIDServerID_Seconds. Only then
     * are both ids logged, and if they differ an exception is sent to the bug tracker. The method
     * never throws.
     */
    public void checkVisitJobOnAssign(Visit visit) {
        // Reports a visit whose job differs from the job this note belongs to
        try {
            // Recorded before any early return, so the trace reflects the latest assignment, even
            // of a null visit.
            stackTraceWhenVisitSet = Thread.currentThread().getStackTrace();
            if (visit==null) return;
            // A note from new Note() has job 0 until setJob is called, so setting the visit first
            // would skip the comparison.
            if (this.job==0 ||this.job==-1) return;
            long tmpJobID_Note =  getJob();
            long tmpJobID_Visit= -1;
            // A visit built from an id alone may have no job. The caught NullPointerException
            // leaves -1, which makes b2 false, so nothing is reported.
            try {
                tmpJobID_Visit = visit.getJob().getId();
            } catch (NullPointerException npe) {

            }
            // Ids of 0 or below short-circuit to false without calling Utils, so both sides must
            // be positive ids that pass a check before anything is compared.
            boolean b1 = (tmpJobID_Note >0 ) ? (Utils.isIDServerID_Millis(tmpJobID_Note)|| Utils.isIDServerID_Seconds(tmpJobID_Note)) :false;
            boolean b2 = (tmpJobID_Visit >0 ) ? (Utils.isIDServerID_Millis(tmpJobID_Visit)|| Utils.isIDServerID_Seconds(tmpJobID_Visit)) :false;
            if (b1 && b2) {
                Ln.d("m982check: Note jobid: "+tmpJobID_Note+" Visit jobid:"+tmpJobID_Visit);
                if (tmpJobID_Note!=tmpJobID_Visit) {
                    Ln.d("Mismatch! Job ID for visit does not match the job ID that the Note belongs to.");
                    Exception e = new Exception("ME982 ASSIGNING CHECK. Note JobID:"+tmpJobID_Note+". Visit JobID:"+tmpJobID_Visit);
                    GeoopApplication.getBugTraker().sendError(e);
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The check compares the new visit with this.job as it is at this moment, which is why callers
     * set the job first.
     */
    public void setVisit(Visit visit) {
        checkVisitJobOnAssign(visit);
        this.visit=visit;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public java.lang.String getGeoPayInvoiceNumber() {
        return geoPayInvoiceNumber;
    }

    public void setGeoPayInvoiceNumber(java.lang.String geopayinvoiceNumber) {
        this.geoPayInvoiceNumber = geopayinvoiceNumber;
    }

    public boolean getGeoPayAddFees() {
        return geoPayAddFees;
    }

    public void setGeoPayAddFees(boolean geoPayAddFees) {
        this.geoPayAddFees = geoPayAddFees;
    }

    public boolean getGeoPaySmsChannel() {
        return geoPaySmsChannel;
    }

    public void setGeoPaySmsChannel(boolean geoPaySmsChannel) {
        this.geoPaySmsChannel = geoPaySmsChannel;
    }

    public boolean getGeoPayEmailChannel() {
        return geoPayEmailChannel;
    }

    public void setGeoPayEmailChannel(boolean geoPayEmailChannel) {
        this.geoPayEmailChannel = geoPayEmailChannel;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public Long getTask() {
        return task;
    }

    public void setTask(Long task) {
        this.task = task;
    }

    public boolean isInvoice() {
        return invoice;
    }

    public void setInvoice(boolean invoice) {
        this.invoice = invoice;
    }

    /**
     * Derived only from invoiceId: 0 or a negative id gives false, whatever the invoice flag says.
     */
    @JsonIgnore
    public boolean isInvoiced() {
        return invoiceId > 0;
    }

    public long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getIntegrationKey() {
        return integrationKey;
    }

    public void setIntegrationKey(String integrationKey) {
        this.integrationKey = integrationKey;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getNoteType() {
        return noteType;
    }

    /**
     * Examples: "Part" gives PART, "quote" gives NOTE_QUOTE, and null or an unknown string gives
     * NOTE.
     */
    @JsonIgnore
    public NoteType getNoteTypeEnumerated() {
        return NoteType.fromString(this.noteType);
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public Float getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Float unitCost) {
        this.unitCost = unitCost;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(float subTotal) {
        this.subTotal = subTotal;
    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDeleteFile() {
        return deleteFile;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Examples: "quote" gives QUOTE, while null or "0" gives DEFAULT.
     */
    @JsonIgnore
    public Status getStatusEnumerated() {
        return Status.fromString(this.status);
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public int getSynchStatus() {
        return synchStatus;
    }

    public void setSynchStatus(int synchStatus) {
        this.synchStatus = synchStatus;
    }

    public float getChargesTotal() {
        return chargesTotal;
    }

    public void setChargesTotal(float chargesTotal) {
        this.chargesTotal = chargesTotal;
    }

    public float getChargesSubTotal() {
        return chargesSubTotal;
    }

    public void setChargesSubTotal(float chargesSubTotal) {
        this.chargesSubTotal = chargesSubTotal;
    }

    public int getChargesCount() {
        return chargesCount;
    }

    public void setChargesCount(int chargesCount) {
        this.chargesCount = chargesCount;
    }

    public float getChargesQuantity() {
        return chargesQuantity;
    }

    public void setChargesQuantity(float chargesQuantity) {
        this.chargesQuantity = chargesQuantity;
    }

    public float getChargesTax() {
        return chargesTax;
    }

    public void setChargesTax(float chargesTax) {
        this.chargesTax = chargesTax;
    }

    public void setIsLostChild(boolean isLostChild) {
        this.isLostChild = isLostChild;
    }

    public boolean isLostChild() {
        return isLostChild;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @JsonIgnore
    public boolean isSelected() {
        return isSelected;
    }

    @JsonIgnore
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @JsonIgnore
    public boolean hasAttachment() {
        // True for any non-empty media string, which also makes getAttachmentName return a name.
        return media != null && media.length() > 0;
    }

    @JsonIgnore
    public boolean isAssignedToValidUser() {
        // TextUtils.isEmpty checks only for null or zero length, so a name of a single space still
        // counts as assigned.
        return !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName);
    }

    /**
     * Prints the visit through its own toString and both stack traces in full, so the result can
     * be long. convertFromLegacyEntity logs it on every call.
     */
    @Override
    public String toString() {
        return "Note{" +
                "id=" + id +
                ", job=" + job +
                ", visit=" + visit +
                ", user=" + user +
                ", geoPayInvoiceNumber='" + geoPayInvoiceNumber + '\'' +
                ", geoPayAddFees=" + geoPayAddFees +
                ", geoPaySmsChannel=" + geoPaySmsChannel +
                ", geoPayEmailChannel=" + geoPayEmailChannel +
                ", startTime=" + startTime +
                ", quantity=" + quantity +
                ", task=" + task +
                ", invoice=" + invoice +
                ", invoiceId=" + invoiceId +
                ", integrationKey='" + integrationKey + '\'' +
                ", itemCode='" + itemCode + '\'' +
                ", noteType='" + noteType + '\'' +
                ", unitCost=" + unitCost +
                ", total=" + total +
                ", subTotal=" + subTotal +
                ", tax=" + tax +
                ", description='" + description + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", company='" + company + '\'' +
                ", fileType='" + fileType + '\'' +
                ", media='" + media + '\'' +
                ", delete=" + delete +
                ", deleteFile=" + deleteFile +
                ", status='" + status + '\'' +
                ", parentId=" + parentId +
                ", userImage='" + userImage + '\'' +
                ", updated=" + updated +
                ", synchStatus=" + synchStatus +
                ", chargesTotal=" + chargesTotal +
                ", chargesSubTotal=" + chargesSubTotal +
                ", chargesCount=" + chargesCount +
                ", chargesQuantity=" + chargesQuantity +
                ", chargesTax=" + chargesTax +
                ", isLostChild=" + isLostChild +
                ", barcode='" + barcode + '\'' +
                ", isSelected=" + isSelected +
                ", stackTraceWhenCreated=" + Arrays.toString(stackTraceWhenCreated) +
                ", stackTraceWhenVisitSet=" + Arrays.toString(stackTraceWhenVisitSet) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two unsaved notes that both have id 0 are equal. This
        // matches hashCode.
        return o instanceof Note ? ((Note) o).getId() == this.getId() : false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its halves: id (1L << 32) | 5 gives 1 ^ 5 =
        // 4.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * A null input returns a blank Note with id 0 rather than null. Otherwise every legacy field
     * is copied, and the visit is always a new Visit built from the legacy visit id, so it is
     * never null. userImage, the charges fields and the lost-child flag are left at their
     * defaults. The input and the result are both logged.
     */
    public static Note convertFromLegacyEntity(com.jalvatra.geoop.api.Note apiNote) {
        Note result = new Note();
        if (apiNote != null) {
            Timber.i("convertFromLegacyEntity API note = " + apiNote.toString());
            result.setId(apiNote.getId());
            // The job must be set before the visit so that checkVisitJobOnAssign compares against this
            // note's real job instead of returning early on 0.
            result.setJob(apiNote.getJobId());
            result.setVisit(new Visit(apiNote.getVisitId()));
            result.setUser(apiNote.getUserId());
            result.setStartTime(apiNote.getTimeStart());
            result.setQuantity(apiNote.getQuantity());
            result.setTask(apiNote.getTaskId());
            result.setInvoice(apiNote.getInvoice());
            result.setGeoPayInvoiceNumber(apiNote.getGeoPayInvoiceNumber());
            result.setGeoPayAddFees(apiNote.getGeoPayAddFees());
            result.setGeoPaySmsChannel(apiNote.getGeoPaySms());
            result.setGeoPayEmailChannel(apiNote.getGeoPayEmail());
            result.setInvoiceId(apiNote.getInvoiceId());
            result.setIntegrationKey(apiNote.getIntegrationKey());
            result.setItemCode(apiNote.getItemCode());
            result.setNoteType(apiNote.getNoteType().toGpString());
            result.setUnitCost(apiNote.getUnitCost());
            result.setTotal(apiNote.getTotal());
            result.setSubTotal(apiNote.getSubtotal());
            result.setTax(apiNote.getTax());
            result.setDescription(apiNote.getDescription());
            result.setFirstName(apiNote.getNameFirst());
            result.setLastName(apiNote.getNameLast());
            result.setCompany(apiNote.getCompany());
            result.setFileType(apiNote.getFileType());
            result.setMedia(apiNote.getMedia());
            // delete, updated and sync_status are read by key, and convertToLegacyEntity writes
            // them back under the same keys.
            result.setDelete(apiNote.getValueAsBoolean("delete"));
            result.setDeleteFile(apiNote.isDeleteFile());
            result.setStatus(apiNote.getStatus().toString());
            result.setParentId(apiNote.getParentId());
            result.setUpdated(apiNote.getValueAsInt("updated"));
            result.setSynchStatus(apiNote.getValueAsInt("sync_status"));
            result.setBarcode(apiNote.getBarcode());
        }
        Timber.i("convertFromLegacyEntity result note = " + result.toString());
        return result;
    }

    /**
     * The note must be non-null, because getVisit is called on it first. A missing visit is sent
     * as visit id 0. The id and the delete, updated and sync_status values go through setValue,
     * while note type and status are passed as raw strings. userImage, the charges fields, the
     * lost-child flag and the selection are not carried.
     */
    public static com.jalvatra.geoop.api.Note convertToLegacyEntity(Note note) {
        long visitId = 0;
        Visit visit = note.getVisit();
        if (visit != null) {
            visitId = note.getVisit().getId();
        }
        com.jalvatra.geoop.api.Note result = new com.jalvatra.geoop.api.Note(new Values());
        result.setValue("id", note.getId());
        result.setJobId(note.getJob());
        result.setVisitId(visitId);
        result.setUserId(note.getUser());
        result.setTimeStart(note.getStartTime());
        result.setQuantity(note.getQuantity());
        result.setTaskId(note.getTask());
        result.setInvoice(note.isInvoice());
        result.setGeopayInvoiceNumber(note.getGeoPayInvoiceNumber());
        result.setGeoPayAddFees(note.getGeoPayAddFees());
        result.setGeoPaySmsChannel(note.getGeoPaySmsChannel());
        result.setGeoPayEmailChannel(note.getGeoPayEmailChannel());
        result.setInvoiceId(note.getInvoiceId());
        result.setIntegrationKey(note.getIntegrationKey());
        result.setItemCode(note.getItemCode());
        result.setNoteTypeString(note.getNoteType());
        result.setUnitCost(note.getUnitCost());
        result.setTotal(note.getTotal());
        result.setSubTotal(note.getSubTotal());
        result.setTax(note.getTax());
        result.setDescription(note.getDescription());
        result.setNameFirst(note.getFirstName());
        result.setNameLast(note.getLastName());
        result.setCompany(note.getCompany());
        result.setFileType(note.getFileType());
        result.setMedia(note.getMedia());
        result.setValue("delete", note.isDelete());
        result.setDeleteFile(note.isDeleteFile());
        result.setStatusString(note.getStatus());
        result.setParentId(note.getParentId());
        result.setValue("updated", note.getUpdated());
        result.setValue("sync_status", note.getSynchStatus());
        result.setBarcode(note.getBarcode());
        return result;
    }

    /**
     * Maps a row of at least 40 strings by position, so the producer's column order must match
     * these indices exactly. Only the visit id, task and unit cost (indices 0, 15 and 26) may be
     * null. Any other numeric column holding null or non-numeric text makes parsing throw, and a
     * shorter array throws on the first missing index.
     */
    public static Note convertFromRawResult(String[] values) {
        Note note = new Note();
        note.setUserImage(values[1]);
        note.setStatus(values[2]);
        note.setNoteType(values[3]);
        note.setMedia(values[4]);
        note.setCompany(values[5]);
        note.setLastName(values[6]);
        note.setItemCode(values[7]);
        note.setDescription(values[8]);
        note.setFileType(values[9]);
        note.setFirstName(values[10]);
        note.setIntegrationKey(values[11]);
        note.setId(Long.parseLong(values[12]));
        note.setUser(Long.parseLong(values[13]));
        note.setInvoiceId(Long.parseLong(values[14]));
        // A null column stays a null task; otherwise the text is parsed, so "17" gives 17L.
        note.setTask(values[15]!=null?Long.parseLong(values[15]):null);
        note.setStartTime(Long.parseLong(values[16]));
        note.setJob(Long.parseLong(values[17]));
        // Index 0 (visit id) may be null, and then no visit is set. The job is set first so the
        // visit check has a job to compare against.
        if (values[0] != null) {
            Visit visit = new Visit(Long.parseLong(values[0]));
            note.setVisit(visit);
        }
        // Indices 19, 21, 28, 34 and 36 to 38 are boolean columns, all decoded by
        // Utils.parseBooleanFromString.
        note.setParentId(Long.parseLong(values[18]));
        note.setDelete(Utils.parseBooleanFromString(values[19]));
        note.setQuantity(Float.parseFloat(values[20]));
        note.setDeleteFile(Utils.parseBooleanFromString(values[21]));
        note.setSubTotal(Float.parseFloat(values[22]));
        note.setSynchStatus(Integer.parseInt(values[23]));
        note.setTax(Float.parseFloat(values[24]));
        note.setTotal(Float.parseFloat(values[25]));
        // A null column stays null; "2.5" becomes a boxed 2.5f.
        note.setUnitCost(values[26]!=null?Float.valueOf(Float.parseFloat(values[26])):null);
        note.setUpdated(Integer.parseInt(values[27]));
        note.setInvoice(Utils.parseBooleanFromString(values[28]));
        // Indices 29 to 34 fill the fields with no table column; only this method sets them.
        note.setChargesTotal(Float.parseFloat(values[29]));
        note.setChargesSubTotal(Float.parseFloat(values[30]));
        note.setChargesTax(Float.parseFloat(values[31]));
        note.setChargesCount(Integer.parseInt(values[32]));
        note.setChargesQuantity(Float.parseFloat(values[33]));
        note.setIsLostChild(Utils.parseBooleanFromString(values[34]));
        note.setGeoPayInvoiceNumber(values[35]);
        note.setGeoPayAddFees(Utils.parseBooleanFromString(values[36]));
        note.setGeoPaySmsChannel(Utils.parseBooleanFromString(values[37]));
        note.setGeoPayEmailChannel(Utils.parseBooleanFromString(values[38]));
        note.setBarcode(values[39]);
        return note;
    }
}
