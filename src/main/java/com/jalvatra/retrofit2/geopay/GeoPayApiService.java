/*
 * Hands out a Retrofit proxy of IEndPoints aimed at the WWW URL the application currently reports.
 * The Retrofit instance is cached in a static field and rebuilt when that URL differs from its
 * base URL, so a changed server setting takes effect on the next call. Every request passes
 * through an interceptor that stamps an app-identifying header.
 */
package com.jalvatra.retrofit2.geopay;

import com.jalvatra.geoopmobee.BuildConfig;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.retrofit2.IEndPoints;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The legacy XML calls on the WWW host (xml.php, *.xml and postapi.php), built like ApiService and
 * MainApiService but with one SimpleXML converter for request and reply bodies; raw replies come
 * as ResponseBody.
 */
public class GeoPayApiService {

    private static Retrofit retrofit;

    public static IEndPoints IEndPoints() {
        return retrofit().create(IEndPoints.class);
    }

    /**
     * synchronized so that concurrent callers share one check-and-build of the cached instance.
     */
    private static synchronized Retrofit retrofit() {
        String baseUrl = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient getClient() {
        // Only the connect timeout is raised, to five minutes; read and write keep OkHttp's
        // defaults.
        return new OkHttpClient().newBuilder()
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    // The header value joins build type, version code and Android release, e.g.
                    // release/120 (13).
                    Request request = original.newBuilder()
                            .header("X-GeoOp-MobileApp", BuildConfig.BUILD_TYPE + "/" + BuildConfig.VERSION_CODE
                                    + " (" + android.os.Build.VERSION.RELEASE + ")")
                            .method(original.method(), original.body())
                            .build();
                    return chain.proceed(request);
                })
                .connectTimeout(300, TimeUnit.SECONDS)
                .build();
    }
}
