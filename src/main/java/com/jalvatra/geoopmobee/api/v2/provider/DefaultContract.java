/*
 * Declares the content URIs, table names and column-name strings tied to one content authority,
 * with one nested class per kind of record. Every CONTENT_URI is BASE_CONTENT_URI plus one PATH_
 * constant. The few build helpers append a numeric id as one more segment, giving the shape that
 * the '/#' path patterns describe. DefaultUriMatcher registers these same PATH_ strings against
 * model classes, so changing a path here changes both the URIs that are built and the patterns
 * that are matched. SyncColumns and SynchedModel supply the shared sync column names, and
 * SynchedModel also carries the integer sync status codes.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class DefaultContract {

    /**
     * Every URI in this class starts from this authority through BASE_CONTENT_URI, so changing it
     * changes every CONTENT_URI, LOGOUT_URI and build-helper result at once.
     */
    public static final String CONTENT_AUTHORITY = "com.geoop.android.api.authority";

    /**
     * Base URI. (content://com.geoop.android.api.authority)
     */
    public static final Uri BASE_CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(CONTENT_AUTHORITY).build();

    /**
     * Paths come in pairs: a plural collection path, and the same path with a '/#' segment
     * standing for the numeric id that the build helpers append. Only authentication,
     * unavailibility and logout have no id form.
     */
    public static final String PATH_VISITS = "visits";
    public static final String PATH_VISIT = "visits/#";
    public static final String PATH_JOBS = "jobs";
    public static final String PATH_JOB = "jobs/#";
    /**
     * The URI path is jobs_metadata while JobMetadata.TABLE is job_metadata, so the URI segment
     * and the table name cannot be used in place of each other.
     */
    public static final String PATH_JOBS_METADATA = "jobs_metadata";
    public static final String PATH_JOB_METADATA = "jobs_metadata/#";
    public static final String PATH_AUTHENTICATION = "authentication";
    public static final String PATH_UNAVAILIBILITY = "unavailibility";
    public static final String PATH_USERS = "users";
    public static final String PATH_USER = "users/#";
    public static final String PATH_CLIENT = "clients/#";
    public static final String PATH_CLIENTS = "clients";
    public static final String PATH_LOGGED_USERS = "logged_users";
    public static final String PATH_LOGGED_USER = "logged_users/#";
    public static final String PATH_STATUS = "statuses/#";
    public static final String PATH_STATUSES = "statuses";
    /**
     * Logout has no table of its own; LoggedUser.LOGOUT_URI is built from it, and
     * DefaultUriMatcher maps it to the LoggedUser model.
     */
    public static final String PATH_LOGOUT = "logout";
    /**
     * Here the singular-looking PATH_SMS is the id pattern sms/#, and PATH_SMSES is the collection
     * path sms.
     */
    public static final String PATH_SMS = "sms/#";
    public static final String PATH_SMSES = "sms";
    public static final String PATH_NOTES = "notes";
    public static final String PATH_NOTE = "notes/#";
    public static final String PATH_PART = "parts/#";
    public static final String PATH_PARTS = "parts";
    public static final String PATH_TASKS = "tasks";
    public static final String PATH_TASK = "tasks/#";
    public static final String PATH_INDUSTRIES = "industries";
    public static final String PATH_INDUSTRY = "industries/#";
    public static final String PATH_RECENT_JOBS = "recent_jobs";
    public static final String PATH_RECENT_JOB = "recent_jobs/#";
    public static final String PATH_NOTIFICATIONS = "notifications";
    public static final String PATH_NOTIFICATION = "notifications/#";
    public static final String PATH_LOCATIONS = "locations";
    public static final String PATH_LOCATION = "locations/#";
    public static final String PATH_ACCOUNTS = "accounts";
    public static final String PATH_ACCOUNT = "accounts/#";
    public static final String PATH_PAYMENTS = "payments";
    public static final String PATH_PAYMENT = "payments/#";
    /**
     * The constructor is private so the class is never instantiated; every member is static and is
     * reached through the class name.
     */
    private DefaultContract() {

    }

    /**
     * Visit gets the integer sync codes and the sync column names from SynchedModel, and _ID and
     * _COUNT from BaseColumns; its own ID column is the separate string id.
     */
    public static class Visit implements BaseColumns, SynchedModel {
        public static final Uri CONTENT_URI = DefaultContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH_VISITS).build();
        public static final String TABLE = "visits";
        public static final String ID = "id";
        /**
         * Visit columns use camelCase strings such as startTime, unlike the snake_case strings Job
         * uses for its times.
         */
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String LABEL = "label";

        public static final String USER = "user";
        public static final String DETAILS = "details";
        public static final String ACCOUNT = "account";
        public static final String JOB = "job";

        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";
        public static final String DELETED = "deleted";
        public static final String ON_SITE_STATUS = "onSiteStatus";


        /**
         * Whatever long is passed becomes the decimal id segment under visits; for example, 42
         * gives the base URI followed by /visits/42, the shape PATH_VISIT describes.
         */
        public static Uri buildVisitIdUri(long jobId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_VISITS).appendPath(String.valueOf(jobId)).build();
        }
    }

    /**
     * Job gets SYNC_STATUS and UPDATED from SyncColumns, not the status codes in SynchedModel,
     * plus _ID and _COUNT from BaseColumns.
     */
    public static class Job implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOBS).build();
        public static final String TABLE = "jobs";
        /**
         * Two id-like columns exist: ID is id and JOB_ID is jobid, the same string that Note.JOB,
         * Sms.JOB and RecentJob.JOB hold.
         */
        public static final String ID = "id";
        public static final String JOB_ID = "jobid";
        public static final String TITLE = "title";

        public static final String INTERNAL_REF = "internal_ref";
        public static final String JOB_REFERENCE = "ref";
        public static final String EXTERNAL_ID = "external_id";
        public static final String JOB_NUMBER = "job_number";
        /**
         * STATUS holds status_label_id and STATUS_LABEL holds status_label, the same strings as
         * Status.ID and Status.LABEL; the plain status column is THE_STATUS below.
         */
        public static final String STATUS = "status_label_id";
        public static final String STATUS_LABEL = "status_label";
        public static final String DESCRIPTION = "description";

        /**
         * These counts use snake_case (visits_count), unlike the camelCase counts in JobMetadata
         * (visitsCount), so the two sets are different column strings.
         */
        public static final String NOTE_COUNT = "note_count";
        public static final String VISITS_COUNT = "visits_count";
        public static final String ASSIGNED_USERS_COUNT = "assigned_users_count";

        /**
         * Constant names and column strings differ here: START_TIME is time_job and END_TIME is
         * time_arrival, so look up the string rather than inferring it from the name.
         */
        public static final String START_TIME = "time_job";
        public static final String END_TIME = "time_arrival";
        public static final String COMPLETED_TIME = "time_completed";
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String POSTCODE = "postcode";
        public static final String SUBURB = "suburb";
        /**
         * The strings gps_lat and gps_long are shared by Job, User, Client and Location.
         */
        public static final String LATITUDE = "gps_lat";
        public static final String LONGITUDE = "gps_long";
        public static final String PRIORITY = "priority";
        public static final String THE_STATUS = "status";
        /**
         * The string bill_customer differs from LoggedUser.BILLING_CUSTOMER (billing_customer) and
         * from Client.BILLING_CLIENT (billing_client).
         */
        public static final String BILLING_CUSTOMER = "bill_customer";
        public static final String ACCEPTED_TIME = "accepted_time";
        public static final String ACCEPTED_USER = "accepted_user";
        public static final String ACCEPTED_GPS = "accepted_gps";
        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";
        public static final String DELETED = "deleted";
        /**
         * CLIENT is customerid, the same string as Sms.CLIENT, echoing Client's customers table
         * name rather than the clients URI path.
         */
        public static final String CLIENT = "customerid";

        public static final String ACCOUNT = "account";
        public static final String CREATOR = "creatorid";
        public static final String CREATOR_TYPE = "creatortype";

        /**
         * The column is metadata_id; JobMetadata itself declares no id column besides
         * BaseColumns._ID.
         */
        public static final String METADATA = "metadata_id";

        /**
         * Appends the id under jobs; for example, 7 gives the base URI followed by /jobs/7, which
         * has the shape of the jobs/# pattern.
         */
        public static Uri buildUriForId(long jobId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOBS).appendPath(String.valueOf(jobId)).build();
        }
    }

    /**
     * JobMetadata has BaseColumns only, with no sync columns, and its TABLE is job_metadata while
     * its URI path is jobs_metadata.
     */
    public static class JobMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOBS_METADATA).build();
        public static final String PAYMENTS_COUNT = "paymentsCount";
        public static final String CHARGES_COUNT = "chargesCount";
        public static final String VISITS_COUNT = "visitsCount";
        public static final String ASSIGNED_VISITS_COUNT = "assignedVisitsCount";
        public static final String NOTES_COUNT = "notesCount";
        public static final String DOCUMENTS_COUNT = "documentsCount";
        public static final String PARTS_COUNT = "partsCount";
        public static final String PARCELS_COUNT = "parcelsCount";
        public static final String TABLE = "job_metadata";
    }

    /**
     * Account declares only a URI and the singular table name account; its other column names come
     * from BaseColumns and SynchedModel.
     */
    public static class Account implements BaseColumns, SynchedModel {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACCOUNTS).build();
        public static final String TABLE = "account";
    }

    /**
     * Event declares only an id column; no path, URI or table constant in this class refers to it.
     */
    public static class Event implements BaseColumns {
        public static final String ID = "id";
    }

    /**
     * User implements SyncColumns, so SYNC_STATUS and UPDATED are inherited column names.
     */
    public static class User implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();
        public static final String TABLE = "users";
        public static final String ID = "id";
        public static final String TIME = "time";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "name_first";
        public static final String LAST_NAME = "name_last";
        public static final String ASSIGNABLE = "assign";
        public static final String EMAIL = "email";
        public static final String POSITION = "position";
        public static final String PHONE = "phone";
        public static final String COMPANY_NAME = "company";
        public static final String STATUS = "status";
        public static final String STATUS_TIME = "status_time";
        public static final String IMAGE = "image";
        /**
         * CHARGE_RATE names hourly_rate, the same string as LoggedUser.HOURLY_RATE, while
         * Task.CHARGE_RATE is charge_rate.
         */
        public static final String CHARGE_RATE = "hourly_rate";
        public static final String COLOUR = "staff_colour";
        public static final String DISPLAY_NAME = "display_name";
        public static final String LEVEL = "level";
        public static final String ROLE = "role";
        public static final String ACTIVE = "active";
        public static final String MOBILE = "mobile";
        public static final String IPHONE_USER = "iphoneuser";
        public static final String JOBS_COUNT = "jobs_count";
        public static final String LATITUDE = "gps_lat";
        public static final String LONGITUDE = "gps_long";


        /**
         * Appends the argument under users whatever its parameter name; for example, 3 gives the
         * base URI followed by /users/3.
         */
        public static Uri buildUriForId(long jobId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).appendPath(String.valueOf(jobId)).build();
        }
    }

    /**
     * The URI path is clients but TABLE is customers, and Job and Sms refer to clients through a
     * customerid column.
     */
    public static class Client implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CLIENTS).build();
        public static final String TABLE = "customers";
        public static final String ID = "id";
        public static final String COMPANY_NAME = "company";
        public static final String BUSINESS_TYPE = "businesstype";
        public static final String LEAD_SOURCE = "lead_source";
        public static final String ADDRESS = "address";
        public static final String SUBURB = "suburb";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String POSTCODE = "postcode";
        public static final String MAILING_ADDRESS = "mailing_address";
        public static final String MAILING_SUBURB = "mailing_suburb";
        public static final String MAILING_CITY = "mailing_city";
        public static final String MAILING_POSTCODE = "mailing_postcode";
        public static final String PHONE = "phone";
        public static final String MOBILE = "mobile";
        public static final String FAX = "fax";
        public static final String EMAIL = "email";
        public static final String URL = "url";
        public static final String NOTES = "notes";
        public static final String FIRST_NAME = "name_first";
        public static final String LAST_NAME = "name_last";
        public static final String LATITUDE = "gps_lat";
        public static final String LONGITUDE = "gps_long";
        public static final String CLIENT_CODE = "client_code";
        public static final String DISPLAY_ADDRESS = "display_address";
        public static final String BILL_DISPLAY_NAME = "bill_display_name";
        public static final String DISPLAY_NAME = "display_name";

        public static final String ACCOUNT = "account";

        public static final String BILLING_CLIENT = "billing_client";
        public static final String JOBS_COUNT = "jobs_count";
        public static final String DELETED = "deleted";

        /**
         * Appends the id under clients; for example, 12 gives the base URI followed by
         * /clients/12, matching the clients/# shape.
         */
        public static Uri buildUriForId(long clientId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_CLIENTS).appendPath(String.valueOf(clientId)).build();
        }
    }

    /**
     * ID is status_label_id rather than id, so Status uses the same column name as Job.STATUS.
     */
    public static class Status implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATUSES).build();
        public static final String TABLE = "statuses";
        public static final String ID = "status_label_id";
        public static final String LABEL = "status_label";
        public static final String TYPE = "status_type";
    }

    /**
     * Sms columns reuse the strings jobid, customerid and mobiuserid, the same ones found in
     * Job.JOB_ID, Job.CLIENT and Note.USER.
     */
    public static class Sms implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SMSES).build();
        public static final String TABLE = "sms";
        public static final String JOB = "jobid";
        public static final String MESSAGE = "message";
        public static final String CLIENT = "customerid";
        public static final String USER = "mobiuserid";
    }

    /**
     * Note implements SyncColumns but not BaseColumns, so it has no _ID or _COUNT constant, and ID
     * (id) is its only id column name.
     */
    public static class Note implements SyncColumns{

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).build();
        public static final String TABLE = "notes";
        public static final String ID = "id";
        public static final String JOB = "jobid";
        public static final String DESCRIPTION = "description";
        public static final String TOTAL = "total";
        public static final String QUANTITY = "quantity";
        public static final String TAX = "tax";
        public static final String PARENTID = "parentid";
        /**
         * TASK is task_id, while Task.TASK_ID is plain id.
         */
        public static final String TASK = "task_id";
        public static final String USER = "mobiuserid";
        public static final String UNIT_COST = "unit_cost";
        public static final String TIME_START = "time_start";
        public static final String STATUS = "status";
        public static final String NOTE_TYPE = "note_type";
        public static final String USER_IMAGE = "user_image";
        public static final String COMPANY = "company";
        public static final String NAME_FIRST = "name_first";
        public static final String NAME_LAST = "name_last";
        public static final String BARCODE = "barcode";
        public static final String IS_LOST_CHILD = "is_lost_child";
        public static final String SUMMARY_QUOTES_TOTAL = "summary_quotes_total";
        public static final String SUMMARY_QUOTES_SUB_TOTAL = "summary_quotes_sub_total";
        public static final String SUMMARY_INVOICE_TOTAL = "summary_invoice_total";
        public static final String SUMMARY_INVOICE_SUB_TOTAL = "summary_invoice_sub_total";
        public static final String SUMMARY_COSTS_TOTAL = "summary_costs_total";
        public static final String SUMMARY_COSTS_SUB_TOTAL = "summary_costs_sub_total";
        /**
         * SUMMARY_PAYMENTS_TOTAL names summary_payments, without the _total suffix the other
         * summary columns carry.
         */
        public static final String SUMMARY_PAYMENTS_TOTAL = "summary_payments";
        public static final String INVOICE = "invoice";
        public static final String INVOICE_ID = "invoiceid";
        public static final String INTEGRATION_KEY = "integration_key";
        public static final String ITEM_CODE = "item_code";
        public static final String SUB_TOTAL = "sub_total";
        public static final String MEDIA = "media";
        /**
         * VISIT names the column job_users_id, not a visit-named column.
         */
        public static final String VISIT = "job_users_id";
        public static final String FILE_TYPE = "file_type";
        /**
         * DELETE_FILE (delfile) and DELETE (delete) are distinct strings; delete is also an SQL
         * keyword, so raw SQL naming this column has to quote it.
         */
        public static final String DELETE_FILE = "delfile";
        public static final String DELETE = "delete";
        public static final String CHARGES_COUNT = "charges_count";
        public static final String CHARGES_TOTAL = "charges_total";
        public static final String CHARGES_TAX = "charges_tax";
        public static final String CHARGES_SUB_TOTAL = "charges_sub_total";
        public static final String CHARGES_QUANTITY = "charges_quantity";
        public static final String GEOPAY_INVOICE_NUMBER = "geo_pay_invoice_number";
        public static final String GEO_PAY_SMS_CHANNEL = "geo_pay_sms_channel";
        public static final String GEO_PAY_EMAIL_CHANNEL = "geo_pay_email_channel";
        public static final String GEO_PAY_ADD_FEES = "geo_pay_add_fees";



        /**
         * Appends the id under notes; for example, 5 gives the base URI followed by /notes/5,
         * matching notes/#.
         */
        public static Uri buildNoteIdUri(long noteId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).appendPath(String.valueOf(noteId)).build();
        }
    }

    /**
     * Part has no sync columns; UNIT_PRICE is unitprice, unlike Note.UNIT_COST (unit_cost), while
     * ITEM_CODE shares the string item_code with Note.
     */
    public static class Part implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PARTS).build();
        public static final String TABLE = "parts";
        public static final String DESCRIPTION = "description";
        public static final String UNIT_PRICE = "unitprice";
        public static final String ITEM_CODE = "item_code";
    }

    /**
     * Payment implements SyncColumns but not BaseColumns, so ID (id) is its only id column
     * constant.
     */
    public static class Payment implements SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PAYMENTS).build();
        public static final String TABLE = "payments";
        public static final String NAME = "name";
        public static final String ID = "id";
        public static final String TYPE = "type";
    }

    /**
     * Task implements no interface, so it has neither _ID nor sync column constants, and TASK_ID
     * holds id.
     */
    public static class Task {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TASKS).build();
        public static final String TABLE = "tasks";
        public static final String TASK_ID = "id";
        public static final String DESCRIPTION = "description";
        public static final String DEFAULT_DESCRIPTION = "default_description";
        public static final String CUSTOMER = "customer";
        public static final String CHARGE_RATE = "charge_rate";
    }

    public static class Industry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_INDUSTRIES).build();
        public static final String TABLE = "industries";
        public static final String ID = "id";
        public static final String INDUSTRY_NAME = "industry_name";
    }

    /**
     * RecentJob's JOB column is jobid, the same string as Job.JOB_ID.
     */
    public static class RecentJob implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECENT_JOBS).build();
        public static final String TABLE = "recent_jobs";
        public static final String JOB = "jobid";
        public static final String TIMESTAMP = "timestamp";
    }

    public static class Notification implements BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).build();
        public static final String TABLE = "notifications";
        public static final String MESSAGE = "message";
        /**
         * TITLE names the column categoryName, not title.
         */
        public static final String TITLE = "categoryName";
        public static final String USER = "mobiuserid";
        public static final String ENTITY = "entity_id";
        public static final String ENTITY_TYPE = "entity_type";
        public static final String UPDATE_NOTES = "update_notes";
        public static final String ACTION = "notification_action";
    }

    /**
     * CONTENT_URI uses the authentication path and TABLE is authentication. The logged_users paths
     * have no URI constant here, although DefaultUriMatcher maps them, along with authentication
     * and logout, to the LoggedUser model.
     */
    public static class LoggedUser implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUTHENTICATION).build();
        public static final String TABLE = "authentication";
        /**
         * LOGOUT_URI is the base URI followed by /logout, a path with no id form.
         */
        public static final Uri LOGOUT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOGOUT).build();
        public static final String DEMO_DATA = "hasDemoData";
        public static final String QUICK_BOOKS = "hasQBO";
        public static final String ADMIN = "admin";
        public static final String INVOICING = "invoicing";
        public static final String SMS_ALLOW = "sms_allow";
        public static final String QUOTE = "quotes";
        public static final String HOURLY_RATE = "hourly_rate";
        public static final String BILLING_CUSTOMER = "billing_customer";
        public static final String CONFIRM = "confirm";
        public static final String ACCOUNT_ID = "account_id";
        /**
         * Unlike the other classes, the id constant here is USER_ID rather than ID; it holds id,
         * and ACCOUNT_ID holds account_id.
         */
        public static final String USER_ID = "id";
        public static final String VERSION = "version";

        public static final String COMPANY = "company";
        public static final String COUNTRY_CODE = "country_code";
        public static final String NAME_FIRST = "name_first";
        public static final String NAME_LAST = "name_last";
        public static final String PARTS_SEARCH = "parts_search";
        public static final String VIEW_RATES = "view_rates";
        public static final String PERMISSIONS_USER = "permissions";
    }

    /**
     * Only a URI is declared, and it ends in the segment unavailibility spelled exactly as
     * PATH_UNAVAILIBILITY holds it.
     */
    public static class Unavailibility implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_UNAVAILIBILITY).build();
    }

    /**
     * Location takes its sync column names from SyncColumns and _ID from BaseColumns, and its
     * coordinates use the shared strings gps_lat and gps_long.
     */
    public static class Location implements SyncColumns, BaseColumns {
        public static final Uri CONTENT_URI = DefaultContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCATIONS).build();
        public static final String TABLE = "locations";
        public static final String TIME = "time";
        public static final String LONGITUDE = "gps_long";
        public static final String LATITUDE = "gps_lat";
    }

    /**
     * SyncColumns names only the sync_status and updated columns; classes implementing it get none
     * of the integer status codes.
     */
    public static interface SyncColumns {
        public static final String SYNC_STATUS = "sync_status";
        public static final String UPDATED = "updated";
    }

    /**
     * SynchedModel repeats the two column strings from SyncColumns and adds the status codes. A
     * class implementing both interfaces would make unqualified SYNC_STATUS and UPDATED ambiguous,
     * so reference them through one interface.
     */
    public static interface SynchedModel {

        /**
         * The codes run consecutively from 0 to 10 with no gaps or repeats, so a new code needs a
         * value outside that range; they share this interface with the SYNC_STATUS column name.
         */
        public static final int SYNC_STATUS_NEW_FROM_SERVER = 0;
        public static final int SYNC_STATUS_DRAFT = 1;
        public static final int SYNC_STATUS_OFFLINE_ADD = 2;
        public static final int SYNC_STATUS_READ = 3;
        public static final int SYNC_STATUS_UPDATING = 4;
        public static final int SYNC_STATUS_OFFLINE_EDIT = 5;
        public static final int SYNC_STATUS_OFFLINE_DELETE = 6;
        public static final int SYNC_STATUS_OFFLINE_STATUS = 7;
        public static final int SYNC_STATUS_ERROR_POST = 8;
        public static final int SYNC_STATUS_ERROR_PATCH = 9;
        public static final int SYNC_STATUS_OFFLINE_KEEP_OFFLINE = 10;

        /**
         * Fields in an interface are implicitly public static final, so these two hold the same
         * strings as the explicit declarations in SyncColumns.
         */
        String UPDATED = "updated";
        String SYNC_STATUS = "sync_status";

    }
}
