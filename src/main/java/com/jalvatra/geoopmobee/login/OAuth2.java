/*
 * Sets up one Retrofit adapter for the login server and sends token requests through it. The
 * adapter uses an OkHttp client with 10-second connect and read timeouts, a JSON converter for
 * responses and a User-Agent header on every request. getAccessToken and logoutUser each build a
 * map of form fields and pass it to a TokenService proxy made from that adapter. Results reach the
 * caller's Callback asynchronously, so neither method returns a value.
 */
package com.jalvatra.geoopmobee.login;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.login.models.TokenInfo;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

@Instrumented
public class OAuth2 {
    public String CLIENT_ID = "YOUR_CLIENT_ID";
    public String LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";

    private RestAdapter adapter;
    /**
     * Runs once for each request the adapter sends, so every token and revoke call carries the
     * same User-Agent header.
     */
    private final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("User-Agent", "Geoop");
        }
    };

    public OAuth2() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        OkClient okClient = new OkClient(okHttpClient);

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(GeoopApplication.getUrl(GeoopApplication.SERVERS.LOGIN))
                .setConverter(new TokenService.TokenConverter());

        if (builder instanceof RestAdapter.Builder)
            builder = RetrofitInstrumentation.setClient(builder, okClient);
        else
            builder = builder.setClient(okClient);
        // The adapter is built once here and shared by both calls; each call creates a fresh
        // TokenService proxy from it.
        adapter = builder.setRequestInterceptor(requestInterceptor).build();

    }

    public void getAccessToken(String username, String password, Callback<TokenInfo> callback) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("grant_type", "password");
        // Surrounding whitespace is trimmed from the username and password, so " bob " is sent as
        // "bob"; a null argument throws before any request is made.
        map.put("username", username.trim());
        map.put("password", password.trim());
        // The password grant is sent with LIVE_CLIENT_ID and the fixed scope "default".
        map.put("client_id", LIVE_CLIENT_ID);
        map.put("scope", "default");

        adapter.create(TokenService.class).getAccessToken(map, callback);
    }

    public void logoutUser(String authToken, Callback<TokenInfo> callback) {

        HashMap<String, String> map = new HashMap<String, String>();
        // Unlike the login fields, the token is sent exactly as given, without trimming.
        map.put("token", authToken);
        adapter.create(TokenService.class).logoutUser(map, callback);
    }

}
