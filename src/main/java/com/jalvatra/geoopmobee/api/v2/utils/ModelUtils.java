/*
 * Builds display strings for addresses, note authors, users and clients, and maps job status codes
 * to colour and icon resources. Name helpers append only non-empty parts, joining names with a
 * space and a company with " - ". Null or unassigned inputs fall back to fixed strings such as
 * UNASSIGNED or No Client, or to a localized other-user string. User names first swap in the
 * stored user record when the local repository has one.
 */
package com.jalvatra.geoopmobee.api.v2.utils;

import android.text.TextUtils;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Address;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;

import roboguice.util.Ln;

public class ModelUtils {

    public final static String kEmpty = "";
    public final static String kUnassigned = "UNASSIGNED";
    public final static String kNoAddress = "No Address";
    public final static String kNoClient = "No Client";

    public static String getJobDisplayAddress(Job job) {
        return getDisplayAddress(job);
    }

    public static String getDisplayMailingAddress(Client client) {
        // A null client gives an empty string, while a client whose mailing address is null still
        // goes through the join with kNoAddress.
        return ((client != null) ? getDisplayAddress(client.getMailingAddress()) : "");
    }

    public static String getDisplayAddress(Job job) {
        return ((job != null) ? getDisplayAddress(job.getAddress()) : "");
    }

    public static String getDisplayAddress(Client client) {
        return ((client != null) ? getDisplayAddress(client.getAddress()) : "");
    }

    /**
     * Joins the non-empty line1, line2, city, state and postcode with ", " in that order; for
     * example, line1 "12 Main St", city "Springfield" and postcode "4000" give "12 Main St,
     * Springfield, 4000".
     */
    private static String getDisplayAddress(Address address) {
        ArrayList<String> addressLines = new ArrayList<>();
        if (address != null) {
            if (!TextUtils.isEmpty(address.getLine1()))
                addressLines.add(address.getLine1());
            if (!TextUtils.isEmpty(address.getLine2()))
                addressLines.add(address.getLine2());
            if (!TextUtils.isEmpty(address.getCity()))
                addressLines.add(address.getCity());
            if (!TextUtils.isEmpty(address.getState()))
                addressLines.add(address.getState());
            if (!TextUtils.isEmpty(address.getPostcode()))
                addressLines.add(address.getPostcode());
        }
        return Utils.join(addressLines, ", ", kNoAddress);
    }

    /**
     * Adds a space only when the builder already has text, so a label with no first part does not
     * start with a space.
     */
    public static void addSpaceIfApplicable(StringBuilder builder) {
        if (builder != null && builder.length() > 0)
            builder.append(" ");
    }

    /**
     * Gives an initial-and-surname label: first name "John" and last name "Smith" become "J.
     * Smith". A null note or a user id of 0 or less gives UNASSIGNED.
     */
    public static String getUserShortDisplayNameForNote(Note note) {
        if ((note != null) && (note.getUser() > 0)) {
            if (!note.isAssignedToValidUser()) {
                return GeoopApplication.instance().getString(R.string.other_user);
            }
            StringBuilder builder = new StringBuilder();
            String first = note.getFirstName();
            if (!TextUtils.isEmpty(first)) {
                // Only the first letter of the first name is shown, followed by ".".
                builder.append(first.charAt(0));
                builder.append(".");
            }
            String last = note.getLastName();
            if (!TextUtils.isEmpty(last)) {
                addSpaceIfApplicable(builder);
                builder.append(last);
            }
            // The company is used only when neither name part produced any text.
            if (builder.length() == 0) {
                String company = note.getCompany();
                if (!TextUtils.isEmpty(company)) {
                    if (builder.length() > 0)
                        builder.append(" - ");
                    builder.append(company);
                }
            }
            return builder.toString();
        }
        return kUnassigned;
    }

    public static String getUserDisplayNameWithCompany(User user) {
        return getUserDisplayNameGeneric(user, "", true, R.string.other_user);
    }

    public static String getUserDisplayName(User user) {
        return getUserDisplayNameGeneric(user, "", false, R.string.assigned_other_user);
    }

    public static String getUserDisplayNameWithPrefixForFullNameWhenAvailable(User user, String prefix) {
        return getUserDisplayNameGeneric(user, prefix, false, R.string.assigned_other_user);
    }

    /**
     * Shared by the three public user-name helpers, which differ in prefix, in whether the company
     * is appended and in which string resource is shown for an invalid user.
     */
    private static String getUserDisplayNameGeneric(User user, String prefix, boolean includeCompany, int notAssignedStringId) {
        if ((user != null) && (user.getId() > 0)) {
            // load the object which matches the id we have (replace it with a user that has the whole load of data)
            User lightUserFromDb;
            try {
                // When the query finds a stored user by id, that user replaces the passed one; a
                // failed query is logged and the passed user is kept.
                lightUserFromDb = (User) GeoopApplication.dbFactory.getUsersRepository().queryForId(user.getId());
            } catch (Exception e) {
                Ln.w(e);
                lightUserFromDb = null;
            }
            if (lightUserFromDb != null)
                user = lightUserFromDb;
            if (!user.isValidUser()) {
                return GeoopApplication.instance().getString(notAssignedStringId);
            }
            StringBuilder builder = new StringBuilder();
            // The prefix goes right before the first name with no space added, so prefix "By "
            // with "Ann" and "Lee" gives "By Ann Lee".
            if (!TextUtils.isEmpty(prefix))
                builder.append(prefix);
            String first = user.getFirstName();
            if (!TextUtils.isEmpty(first))
                builder.append(first);
            String last = user.getLastName();
            if (!TextUtils.isEmpty(last)) {
                addSpaceIfApplicable(builder);
                builder.append(last);
            }
            // When a user has no name and no company, the result is an empty string, not
            // UNASSIGNED.
            if (includeCompany) {
                String company = user.getCompanyName();
                if (!TextUtils.isEmpty(company)) {
                    if (builder.length() > 0)
                        builder.append(" - ");
                    builder.append(company);
                }
            }
            return builder.toString();
        }
        return kUnassigned;
    }

    /**
     * First and last names are joined with a space and the company follows after " - ", as in "Ann
     * Lee - " plus the company name. A client with no parts gives an empty string.
     */
    public static String getClientDisplayNameAndCompany(Client client) {
        if (client == null) {
            return kNoClient;
        }
        String first = client.getFirstName();
        String last = client.getLastName();
        String company = client.getCompanyName();
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            builder.append(first);
        }

        if (!TextUtils.isEmpty(last)) {
            if (!TextUtils.isEmpty(first)) {
                builder.append(" ");
            }
            builder.append(last);
        }
        if (!TextUtils.isEmpty(company)) {
            if (builder.length() > 0)
                builder.append(" - ");
            builder.append(company);
        }

        return builder.toString();
    }

    public static String getClientDisplayNameOnly(Client client) {
        if (client == null) {
            return kEmpty;
        }
        String first = client.getFirstName();
        String last = client.getLastName();
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            builder.append(first);
        }
        if (!TextUtils.isEmpty(last)) {
            addSpaceIfApplicable(builder);
            builder.append(last);
        }
        return builder.toString();
    }

    ///////// COLOUR UTILS for job status codes (a missing code counts as 2)
    public static int getColorResourceIdForJobStatus(String statusCode) {
        // A status code must be a decimal integer string or null, since other text makes
        // Integer.parseInt throw. Codes 3, 4 and 5 map to orange, red and grey. Any other code,
        // including the default 2, maps to cta_green, so "7" gives cta_green.
        int code = (statusCode != null)
                ? Integer.parseInt(statusCode)
                : 2;
        if (code == 3)
            return R.color.orange;
        if (code == 4)
            return R.color.red;
        if (code == 5)
            return R.color.gp_grey;
        return R.color.cta_green;
    }

    /**
     * Uses the same code rules as the colour helper to pick small status drawables: 3 orange, 4
     * red, 5 grey and anything else green.
     */
    public static int getStatusIconForJobStatus(String statusCode) {
        int code = (statusCode != null)
                ? Integer.parseInt(statusCode)
                : 2;
        if (code == 3)
            return R.drawable.status_sml_orange;
        if (code == 4)
            return R.drawable.status_sml_red;
        if (code == 5)
            return R.drawable.status_sml_grey;
        return R.drawable.status_sml_green;
    }
}
