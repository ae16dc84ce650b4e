/*
 * Downloads the user's payments through the legacy web API, converts each one to the v2 Payment
 * model and hands the list to the database factory. The getter's error decides the outcome. An
 * authentication error removes the account and fails without storing anything. Otherwise the rows
 * are stored only when the error code read after conversion is RESULT_OK. In every case the
 * error's message and code are carried into the returned page result.
 */
package com.jalvatra.geoopmobee.api.v2.service.payments;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.MultipleEntity;
import com.jalvatra.geoop.api.Payment;
import com.jalvatra.geoop.api.Payments;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.ArrayList;

public class RetrievePaymentsCommandAction extends PagedAction implements INetworkQuery {
    @Override
    public ActionPageResult execute(int skip) throws Exception {
        MultipleEntity<Payment> payments = new Payments(WebApi.getPaymentsGetter(null));

        GetterError error = payments.getError();
        if (error == null) {
            // A missing error is replaced by a DATA_FORMAT placeholder so that the authentication
            // check below can dereference it.
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, "Error: Unable to retrieve industries.");
        }

        boolean success = true;
        if (error.isAuthenticationError()) {
            GeoopApplication.removeAccount(true);
            success = false;
        } else {
            ArrayList<com.jalvatra.geoopmobee.api.v2.models.Payment> legacyPayments = new ArrayList<>();
            for (Payment payment : payments) {
                com.jalvatra.geoopmobee.api.v2.models.Payment legacyPayment = com.jalvatra.geoopmobee.api.v2.models.Payment.convertFromLegacyEntity(payment);
                if (payment != null) {
                    legacyPayments.add(legacyPayment);
                }
            }

            // From here on, success depends on the getter's error as read after the loop, not on
            // the placeholder set above.
            error = payments.getError();

            if (error.getCode() != SetterResult.ResultCode.RESULT_OK) {
                success = false;
            }

            if (success) {
                GeoopApplication.dbFactory.handlePaymentResponse(legacyPayments);
            }
        }

        // The final argument is passed as false, and the error's message and numeric code go into
        // the result whatever the outcome.
        return ActionPageResult.getActionPageResultFromSuccessBoolean(error.getMessage(), error.getCode().getValue(), success, false);
    }

}
