/*
 * Fetches GeoPay rates for the logged-in user and stores them as the shared GeoPayRates instance.
 * execute returns success only when a non-null body arrives. A null body or any exception yields
 * the same failure message and leaves the previously stored instance untouched.
 */
package com.jalvatra.geoopmobee.api.v2.service.payments;

import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.retrofit2.geopay.GeoPayApiService;
import com.jalvatra.retrofit2.geopay.GeoPayRates;

import java.io.IOException;

import roboguice.util.Ln;

public class RetrieveGeoPayRatesCommand extends PagedAction implements INetworkCommand {

    private GeoPayRates getGeoPayRates() throws IOException {
        // The session's logged user supplies the username and password sent with the request.
        GeoPayRates response = (GeoPayRates) GeoPayApiService.IEndPoints().getGeoPayRates(GeoopSession.getInstance().getLoggedUser().getUsername(), GeoopSession.getInstance().getLoggedUser().getPassword()).execute().body();
        return response;
    }

    @Override
    public ActionPageResult execute(int skip) throws Exception {
        try {
            GeoPayRates geoPayRates = getGeoPayRates();
            if(geoPayRates != null){
                // The rates are published only when non-null, so a failed load keeps whatever
                // rates were set before.
                GeoPayRates.setInstance(geoPayRates);
            }else{
                return new ActionPageResultFailure("Geopay rates failed to load");
            }
        }catch (Exception e){
            Ln.e("Rates load Exception");
            e.printStackTrace();
            return new ActionPageResultFailure("Geopay rates failed to load");
        }

        return new ActionPageResultSuccess("Geopay rates are loaded");
    }
}
