/*
 * Deletes the account's demo data on the server with one legacy setter call and passes the result
 * to the legacy notification handler. On RESULT_OK it starts an immediate background sync and
 * clears the stored demo-data flag. The outcome becomes an ActionPageResult that carries the
 * server message and code.
 */
package com.jalvatra.geoopmobee.api.v2.service.authentication;

import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

public class RemoveDemoDataFromAccountCommandAction extends PagedAction implements INetworkCommand {

    /**
     * Writes false to the hasDemoData preference, so later reads treat the account as having no
     * demo data.
     */
    private void updateDemoDataField(){
        Preferences.setBoolean("hasDemoData", GeoopApplication.instance(), false);
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {
        SetterResult<String> setterResult = WebApi.deleteDemoData().set(new Values(), 0);
        new EndpointLegacyApiNotificationHandler().handle(setterResult);

        SetterResult.ResultCode code = setterResult.getCode();
        boolean success = code == SetterResult.ResultCode.RESULT_OK;
        if(success){
            GeoopApplication.instance().requestImmediateBackgroundSync(true);
            updateDemoDataField();
        }
        ActionPageResult actionPageResult = ActionPageResult.getActionPageResultFromSuccessBoolean(setterResult.getMessage(), code.getValue(), success, false);
        return actionPageResult;
    }
}
