/*
 * Asks the GeoPay service to create a payment again from the stored request, turns the outcome
 * into a success or failure page result, and shows a matching notification. execute sends the
 * request synchronously through createGeoPay and counts one send when the response's success flag
 * is set. It passes that count to createResult. Any exception is logged and leaves the count at
 * zero, so the run ends as a failure. The notification is shown before the result is returned.
 */
package com.jalvatra.geoopmobee.api.v2.service.payments;

import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.retrofit2.geopay.GeneralResponse;
import com.jalvatra.retrofit2.geopay.GeoPayApiService;
import com.jalvatra.retrofit2.geopay.ResendGeoPayRequest;

import java.io.IOException;

import timber.log.Timber;

public class ResendGeoPayRemoteCommand extends PagedAction implements INetworkCommand {
    private ResendGeoPayRequest request;

    public ResendGeoPayRemoteCommand(ResendGeoPayRequest request) {
        this.request = request;
    }

    private GeneralResponse createGeoPay() throws IOException {
        // Runs the Retrofit call synchronously on the calling thread and returns the body as is;
        // if the body is null, reading its flag in execute throws, and that is caught as a
        // failure.
        GeneralResponse response = (GeneralResponse) GeoPayApiService.IEndPoints().createGeoPayment(this.request).execute().body();
        return response;
    }

    private ActionPageResult createResult(int changes) {

        // With a single request the count is only 0 or 1, so 0 maps to failure and 1 to success.
        if (changes == 0) {
            return new ActionPageResultFailure("No changes detected.");
        } else {
            return new ActionPageResultSuccess("Geopay was resent successfully");
        }
    }

    private void showNotificationMessage(ActionPageResult result) {
        // Success results get a success notification; every other result gets an API error
        // notification carrying the same message and action.
        GopNotificationManager.displayNotification(result instanceof ActionPageResultSuccess
                ? InfoNotificationUtils.successNotification(result.getMessage(), result.getAction())
                : InfoNotificationUtils.apiNotificationError(result.getMessage(), result.getAction()));
    }


    @Override
    public ActionPageResult execute(int skip) throws Exception {
        int numSent = 0;
        try{
            GeneralResponse response = createGeoPay();
            if(response.success) numSent++;

        }catch (Exception tr){
            Timber.e(tr);
        }
        ActionPageResult result = createResult(numSent);
        showNotificationMessage(result);
        return result;
    }
}
