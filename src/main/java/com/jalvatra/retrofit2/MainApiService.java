/*
 * Builds Retrofit clients for the WWW server entry and hands out IEndPoints proxies from them, in
 * the same way as ApiService. It keeps its own three static Retrofit fields, separate from
 * ApiService's. Here DELETE shares the GET client, and connecting has a shorter limit. The method
 * passed to IEndPoints chooses both the cached Retrofit and the Jackson view that request bodies
 * are written with.
 */
package com.jalvatra.retrofit2;

import androidx.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoopmobee.BuildConfig;
import com.jalvatra.geoopmobee.api.v2.models.Views;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@Instrumented
public class MainApiService {
    /**
     * Filled on first use and then reused for the life of the process. The URL read by the first
     * instance that builds each one stays, even if later instances read a different one.
     */
    private static Retrofit retrofitPost;
    private static Retrofit retrofitPatch;
    private static Retrofit retrofitGet;
    private String BASE_URL;

    public enum Method {
        POST,
        PATCH,
        GET,
        DELETE
    }

    public MainApiService() {
        // Unlike ApiService, this reads the WWW server entry, so the same IEndPoints methods
        // resolve against a different host.
        BASE_URL = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW);
    }

    /**
     * Each call makes a throwaway instance just to read the URL, then creates a new proxy over the
     * cached Retrofit for that method.
     */
    public static IEndPoints IEndPoints(Method method) {
        IEndPoints iEndPoints = new MainApiService().retrofitBuilder(method).create(IEndPoints.class);
        return iEndPoints;
    }

    private OkHttpClient getClient() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // set your desired log level
        logging.level(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient;
        httpClient = new OkHttpClient().newBuilder();

        // Every request gets X-GeoOp-MobileApp set to build type, version code and Android
        // release, such as "debug/42 (13)". Any header of that name already on the request is
        // replaced.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder()
                    .header("X-GeoOp-MobileApp", BuildConfig.BUILD_TYPE + "/" + BuildConfig.VERSION_CODE + " (" + android.os.Build.VERSION.RELEASE + ")")
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        // Only connecting gets two minutes here; read and write timeouts stay at OkHttp's
        // defaults.
        httpClient.connectTimeout(120, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        return client;
    }

    private Converter.Factory getFactoryForMethod(Method method) {
        return new Converter.Factory() {
            @Nullable
            @Override
            public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                                  Annotation[] parameterAnnotations,
                                                                  Annotation[] methodAnnotations,
                                                                  Retrofit retrofit) {
                // DELETE, like GET, reaches the default branch and is written with the GET view.
                switch (method) {
                    case POST:
                        return new JackConverter(Views.POST.class);
                    case PATCH:
                        return new JackConverter(Views.PATCH.class);
                    default:
                        return new JackConverter(Views.GET.class);
                }
            }

            @Nullable
            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                                    Annotation[] annotations,
                                                                    Retrofit retrofit) {
                // Response parsing is the same for every method: a default Jackson converter, with
                // no view applied.
                return JacksonConverterFactory.create().responseBodyConverter(type, annotations, retrofit);
            }
        };
    }

    private Retrofit retrofitBuilder(Method method) {
        switch (method) {
            case POST:
                if (retrofitPost == null) {
                    retrofitPost = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(getClient()) //override client object
                            .addConverterFactory(getFactoryForMethod(method))
                            .build();
                }
                return retrofitPost;
            case PATCH:
                if (retrofitPatch == null) {
                    retrofitPatch = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(getClient()) //override client object
                            .addConverterFactory(getFactoryForMethod(method))
                            .build();
                }
                return retrofitPatch;
            // GET and DELETE share retrofitGet. Whichever comes first builds it, and either way
            // the factory falls back to the GET view, so the result is the same.
            case GET:
            case DELETE:
                if (retrofitGet == null) {
                    retrofitGet = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(getClient()) //override client object
                            .addConverterFactory(getFactoryForMethod(method))
                            .build();
                }
                return retrofitGet;
            default:
                return null;
        }
    }
}
