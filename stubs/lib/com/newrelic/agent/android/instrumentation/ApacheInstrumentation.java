/* Stand-in for the NewRelic agent's ApacheInstrumentation (not served): runs the request it wraps. */
package com.newrelic.agent.android.instrumentation;

import java.io.IOException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public final class ApacheInstrumentation {
    private ApacheInstrumentation() {
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request)
            throws IOException, ClientProtocolException {
        return client.execute(request);
    }
}
