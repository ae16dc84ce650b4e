/*
 * Builds the Retrofit adapters used to call the REST API and hands out typed endpoints bound to
 * this object. Three adapters share one OkHttp client that uses TLS, 90-second connect and read
 * timeouts, and follows redirects. The adapters differ in the Jackson view given to their
 * converter (POST, PATCH or GET), and only the GET adapter sets a log level. Each adapter adds the
 * same headers, including the bearer token, to every request. Changing the URL rebuilds all three
 * adapters.
 */
package com.jalvatra.geoopmobee.api.v2.service;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Event;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.Views;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.service.Clients.IClientsService;
import com.jalvatra.geoopmobee.api.v2.service.Events.IEventsService;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.IJobsService;
import com.jalvatra.geoopmobee.api.v2.service.Status.IStatusesService;
import com.jalvatra.geoopmobee.api.v2.service.Visits.IVisitsService;
import com.jalvatra.geoopmobee.api.v2.utils.JacksonConverter;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.squareup.okhttp.OkHttpClient;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

@Instrumented
public class Api
{
	public static final long kDefaultCacheOffsetInDays = 7;

	public static final long kDefaultTwoWeekCacheOffsetInDays = 14;

	public static final long kMaximumPageSize = 1000;

	private final String mToken;

	private String mUrl;

	/**
	 * These adapter fields are public and are replaced, not changed in place, by initAdapters.
	 * Code that kept an older reference still uses the previous base URL after setUrl.
	 */
	public RestAdapter getAdapter;

	public RestAdapter patchAdapter;
	
	public RestAdapter postAdapter;

	public Api(String token, String url)
	{
		mToken = token;
		mUrl = url;
		// The adapters are built during construction, so they exist before any endpoint getter
		// runs.
		initAdapters();
	}

	private void initAdapters()
	{
		final OkHttpClient okHttpClient;
		OkClient client;
		SSLContext sslContext;
		String endpoint;
		RestAdapter.Builder builder;

		okHttpClient = new OkHttpClient();
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// random source, so servers are checked against the platform's trust store.
			sslContext.init(null, null, null);
		} catch (GeneralSecurityException e)
		{
			throw new AssertionError(); // The system has no TLS. Just give up.
		}
		okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
		okHttpClient.setConnectTimeout(90, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(90, TimeUnit.SECONDS);
		okHttpClient.setFollowRedirects(true);
		okHttpClient.setFollowSslRedirects(true);
		// One OkClient backs all three adapters, so they share the TLS, timeout and redirect
		// settings above.
		client = new OkClient(okHttpClient);
		endpoint = mUrl;
		
		// Each adapter's converter gets the Views class for its own verb; this is the only
		// difference in how the three are built.
		builder = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setConverter(new JacksonConverter(Views.POST.class));
		// New Relic's instrumentation installs the client on the builder and returns the builder,
		// so the chain can go on to set the interceptor.
		postAdapter = RetrofitInstrumentation.setClient(builder, client).setRequestInterceptor(new APIRequestInterceptor(mToken)).build();

		builder = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setConverter(new JacksonConverter(Views.PATCH.class));
		patchAdapter = RetrofitInstrumentation.setClient(builder, client).setRequestInterceptor(new APIRequestInterceptor(mToken)).build();

		builder = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setConverter(new JacksonConverter(Views.GET.class));
		// BASIC keeps the Authorization header out of the request log
		getAdapter = RetrofitInstrumentation.setClient(builder, client)
				.setLogLevel(RestAdapter.LogLevel.BASIC).setRequestInterceptor(new APIRequestInterceptor(mToken)).build();
	}

	/**
	 * Adds a fixed set of headers to every request made through an adapter it is attached to. The
	 * token is captured at construction, and Api has no token setter, so a different token needs a
	 * new Api.
	 */
	public static class APIRequestInterceptor implements RequestInterceptor
	{
		private final String token;

		public APIRequestInterceptor(String token)
		{
			this.token = token;
		}

		@Override public void intercept(RequestFacade requestFacade)
		{
			// The user agent is read from the application on every request, not cached here.
			requestFacade.addHeader("User-Agent", GeoopApplication.getUserAgent());
			requestFacade.addHeader("Content-Type", "application/json");
			requestFacade.addHeader("Accept", "application/json");
			// Plain string concatenation is used, so a null token is sent as the text "Bearer
			// null".
			requestFacade.addHeader("Authorization", "Bearer " + token);
			requestFacade.addHeader("X-Version", "1.2");
			requestFacade.addHeader("Connection", "keep-alive");
			requestFacade.addHeader("Accept-Encoding", "gzip, deflate");

		}
	}

	/**
	 * Each endpoint getter builds a new Endpoint from this Api and the matching Retrofit service
	 * interface; nothing is cached between calls.
	 */
	public Endpoint<Client> getClientsEndpoint()
	{
		return new Endpoint<Client>(this, IClientsService.class);
	}

	public Endpoint<Event> getEventsEndpoint()
	{
		return new Endpoint<Event>(this, IEventsService.class);
	}

	public Endpoint<Job> getJobsEndpoint()
	{
		return new Endpoint<Job>(this, IJobsService.class);
	}

	public Endpoint<Status> getStatusEndpoint()
	{
		return new Endpoint<Status>(this, IStatusesService.class);
	}

	public String getToken()
	{
		return mToken;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public Endpoint<Visit> getVisitsEndpoint()
	{
		return new Endpoint<Visit>(this, IVisitsService.class);
	}

	/**
	 * Rebuilds all three adapters against the new base URL, keeping the same token.
	 */
	public void setUrl(String url)
	{
		mUrl = url;
		initAdapters();
	}
}
