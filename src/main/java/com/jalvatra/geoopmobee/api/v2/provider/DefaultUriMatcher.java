/*
 * Maps each URI path from DefaultContract to a model class by calling addClass, inherited from
 * OrmLiteUriMatcher, once for every path pattern. The constructor only hands the authority to the
 * superclass. The registrations happen in instantiate(), which this class overrides but never
 * calls itself.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Industry;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.api.v2.models.Location;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.api.v2.models.Payment;
import com.jalvatra.geoopmobee.api.v2.models.RecentJob;
import com.jalvatra.geoopmobee.api.v2.models.Sms;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.provider.ormlite.OrmLiteUriMatcher;

/**
 * The classes imported here are the types from the models package, not DefaultContract's nested
 * classes of the same names; DefaultContract supplies only the path strings.
 */
public class DefaultUriMatcher extends OrmLiteUriMatcher {
    public DefaultUriMatcher(String authority) {
        super(authority);
    }

    /**
     * Each model is registered for both its collection path and its '/#' id form, so, for example,
     * jobs and jobs/42 both lead to Job. LoggedUser gets four paths: authentication, logout,
     * logged_users and logged_users/#.
     */
    @Override
    public void instantiate() {
        addClass(DefaultContract.PATH_AUTHENTICATION, LoggedUser.class);
        addClass(DefaultContract.PATH_LOGOUT, LoggedUser.class);
        addClass(DefaultContract.PATH_VISITS, Visit.class);
        addClass(DefaultContract.PATH_VISIT, Visit.class);
        addClass(DefaultContract.PATH_JOBS, Job.class);
        addClass(DefaultContract.PATH_JOB, Job.class);
        addClass(DefaultContract.PATH_LOGGED_USERS, LoggedUser.class);
        addClass(DefaultContract.PATH_LOGGED_USER, LoggedUser.class);
        addClass(DefaultContract.PATH_USERS, User.class);
        addClass(DefaultContract.PATH_USER, User.class);
        addClass(DefaultContract.PATH_CLIENTS, Client.class);
        addClass(DefaultContract.PATH_CLIENT, Client.class);
        addClass(DefaultContract.PATH_STATUSES, Status.class);
        addClass(DefaultContract.PATH_STATUS, Status.class);
        addClass(DefaultContract.PATH_SMSES, Sms.class);
        addClass(DefaultContract.PATH_SMS, Sms.class);
        addClass(DefaultContract.PATH_NOTES, Note.class);
        addClass(DefaultContract.PATH_NOTE, Note.class);
        addClass(DefaultContract.PATH_PARTS, Part.class);
        addClass(DefaultContract.PATH_PART, Part.class);
        addClass(DefaultContract.PATH_TASKS, Task.class);
        addClass(DefaultContract.PATH_TASK, Task.class);
        addClass(DefaultContract.PATH_INDUSTRIES, Industry.class);
        addClass(DefaultContract.PATH_INDUSTRY, Industry.class);
        addClass(DefaultContract.PATH_RECENT_JOBS, RecentJob.class);
        addClass(DefaultContract.PATH_RECENT_JOB, RecentJob.class);
        addClass(DefaultContract.PATH_NOTIFICATIONS, Notification.class);
        addClass(DefaultContract.PATH_NOTIFICATION, Notification.class);
        addClass(DefaultContract.PATH_LOCATIONS, Location.class);
        addClass(DefaultContract.PATH_LOCATION, Location.class);
        // addClass receives only a path and a class, so the job_metadata table name in
        // DefaultContract plays no part here; only the jobs_metadata path strings do.
        addClass(DefaultContract.PATH_JOB_METADATA, JobMetadata.class);
        addClass(DefaultContract.PATH_JOBS_METADATA, JobMetadata.class);
        addClass(DefaultContract.PATH_ACCOUNT, Account.class);
        addClass(DefaultContract.PATH_ACCOUNTS, Account.class);
        addClass(DefaultContract.PATH_PAYMENT, Payment.class);
        addClass(DefaultContract.PATH_PAYMENTS, Payment.class);

    }
}
