/*
 * Downloads the logged-in user's permissions XML from the web server and decides whether the
 * permissions changed since the last check, forcing a log-out when they did. execute saves the raw
 * text to preferences when it parses. It then sorts the lines and compares them with
 * GeoopApplication.lastKnownPermissions, which both branches overwrite with the new sorted text. A
 * change returns a failure result with a true flag, using a separate message when MFA has just
 * become mandatory. getPermissionsChanged reads and clears a flag that is set on that path.
 */
package com.jalvatra.geoopmobee.api.v2.service.permissions;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.drawer.DrawerFragment;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import roboguice.util.Ln;

@Instrumented
public class DetectPermissionsChangedAction extends PagedAction implements INetworkQuery {
    /**
     * Set when a change is found and cleared only by getPermissionsChanged, so a change is
     * reported once.
     */
    private boolean PERMISSIONS_CHANGED = false;

    private String getPermissionsAsString() throws Exception {
        HttpClient client = WebApi.getHttpClient();
        LoggedUser loggedUser = GeoopSession.getInstance().getLoggedUser();
        String baseURL = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW) + "permissions.xml";
        // The credentials travel as URL-encoded query parameters on a GET request to
        // permissions.xml on the WWW server.
        String urlWithParams = baseURL + "?password=" + URLEncoder.encode(loggedUser.getPassword(), "UTF-8") + "&username=" + URLEncoder.encode(loggedUser.getUsername(), "UTF-8");
        HttpGet httpget = new HttpGet(urlWithParams);
        HttpResponse resp = null;
        if (client instanceof HttpClient) {
            // The instanceof test holds for any non-null client, so requests go through the New
            // Relic Apache wrapper.
            resp = ApacheInstrumentation.execute(client, httpget);
        } else {
            resp = client.execute(httpget);
        }
        HttpEntity entity = resp.getEntity();
        InputStream is = entity.getContent();
        String xml = "";
        try {
            // Bodies the headers mark as compressed are gunzipped and read as UTF-8; plain bodies
            // are read with the platform default charset.
            if (Utils.isContentCompressed(resp.getAllHeaders())) {
                is = new GZIPInputStream(is);
                xml = IOUtils.toString(is, "UTF-8");
            } else {
                xml = IOUtils.toString(new InputStreamReader(is));
            }
        } finally {
            // Closing in finally releases the stream even when reading fails; closing the gzip
            // wrapper also closes the stream underneath it.
            is.close();
        }

        return xml.trim();
    }

    /**
     * Splits the text on newlines, sorts the lines by natural string order and rejoins them, each
     * followed by a newline, so "b\na" becomes "a\nb\n". Documents that hold the same lines in a
     * different order therefore compare equal.
     */
    public static String sortLines(String customFieldXML) {
        String[] customFieldXMLListString = customFieldXML.split("\n");
        Arrays.sort(customFieldXMLListString);
        StringBuilder sb = new StringBuilder();
        for (String line : customFieldXMLListString) {
            if (line != null) {
                sb.append(line + "\n");
            }
        }
        return sb.toString();
    }

    @Override
    public ActionPageResult execute(int skip) throws Exception {


        try {
            String response = getPermissionsAsString();
            // Parsing only decides whether the raw text is saved and whether the MFA checks run;
            // text that fails to parse is still compared below.
            Permissions permission = Permissions.parse(response);
            if (permission != null) {
                Log.v("Testing_Permission", "permission" + response);
                Preferences.setLoggedInUserPermissions(GeoopApplication.instance(), response);
            }
            response = sortLines(response);
            String currentPermission = GeoopApplication.lastKnownPermissions;
            // The check counts as unchanged when there is no earlier copy, when the texts match
            // ignoring case, or when the line counts differ. Only same-length text with different
            // content counts as a change: old "a\nb\n" against new "a\nc\n" leads to log-out.
            if (currentPermission == null || response.equalsIgnoreCase(currentPermission) ||
                    !(currentPermission.split("\n").length == response.split("\n").length)) {
                GeoopApplication.lastKnownPermissions = response;
                Ln.d("ME-1018 Permissions remain the same");
                if (permission != null) {
                    // Refreshing the stored MFA flag here gives the change path below an earlier
                    // value to compare against.
                    SharedPrefUtils.saveData(GeoopApplication.instance(),"mfa_mandatory",String.valueOf(permission.isMFAMandatory()));
                }
                //now update the side menu options. if new permissions found then forced logging out
                if (permission != null && DrawerFragment.getCurrentDrawer() != null) {
                    DrawerFragment.getCurrentDrawer().menuItemsChanged();
                }
            } else {

                // The new text becomes the baseline before returning, so the next check compares
                // against it and does not report the same change again.
                GeoopApplication.lastKnownPermissions = response;
                PERMISSIONS_CHANGED = true;

                //Check for force logout for MFA
                //we need to know about new permission for MFA is mandatory
                if(permission!=null){
                    // The MFA message is used only when a stored flag exists, was not "true", and
                    // the new permissions make MFA mandatory; otherwise the general message below
                    // applies.
                    boolean isDataExists = SharedPrefUtils.getStringData(GeoopApplication.instance(),"mfa_mandatory")!=null;
                    boolean isOldMFAPermission = "true".equals(SharedPrefUtils.getStringData(GeoopApplication.instance(),"mfa_mandatory"));
                    if(isDataExists && !isOldMFAPermission && permission.isMFAMandatory()){
                        // The new flag is saved first, so a later change sees MFA as already
                        // mandatory.
                        SharedPrefUtils.saveData(GeoopApplication.instance(),"mfa_mandatory",String.valueOf(permission.isMFAMandatory()));
                        return new ActionPageResultFailure("You will logged out in order to go through the Multi-factor Authentication setup (MFA).", true);
                    }
                }
                Ln.d("ME-1018. Permissions have changed. Booting the user out");
                return new ActionPageResultFailure("Your permissions have changed. Please log in again.", true);
            }
        }catch (Exception e){
            Ln.e("ME-1018 Exception");
            e.printStackTrace();
        }

        Ln.d("ME-1018 permissions check completed successfully:");
        return new ActionPageResultSuccess("No permission change.");
    }

    /**
     * Returns the flag and resets it, so a second call after a single change returns false.
     */
    public boolean getPermissionsChanged() {
        boolean result = PERMISSIONS_CHANGED;
        if (result)
            PERMISSIONS_CHANGED = false;

        return result;
    }
}
