/* Stand-in for the NewRelic agent's RetrofitInstrumentation (not served): sets the client it wraps. */
package com.newrelic.agent.android.instrumentation.retrofit;

import retrofit.RestAdapter;
import retrofit.client.Client;

public final class RetrofitInstrumentation {
    private RetrofitInstrumentation() {
    }

    public static RestAdapter.Builder setClient(RestAdapter.Builder builder, Client client) {
        return builder.setClient(client);
    }
}
