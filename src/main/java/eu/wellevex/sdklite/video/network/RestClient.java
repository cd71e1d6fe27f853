/*
 * Builds the EidApi Retrofit client for a base URL. Every request passes through an OkHttp client
 * that can use a custom TLS configuration, has a logging interceptor set to level NONE, and adds a
 * fixed content header plus an optional Authorization header. Responses are converted from JSON
 * with Gson, and API methods can return RxJava 2 types.
 */
package eu.wellevex.sdklite.video.network;

import eu.wellevex.sdklite.video.contract.api.rest.EidApi;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    private final EidApi eidApi;

    public RestClient(String baseUrl, String authorization, SSLConfig customSSLConfig) {
        // Retrofit rejects a base URL that does not end in "/", so one is added when missing:
        // "host/api" becomes "host/api/", and "host/api/" is kept as is.
        String url = baseUrl.endsWith("/")?baseUrl:baseUrl+"/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(createRestClient(authorization, customSSLConfig))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        eidApi = retrofit.create(EidApi.class);
    }

    @SuppressWarnings("deprecation")
    private static OkHttpClient createRestClient(String authorization, SSLConfig customSSLConfig) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // With no SSLConfig, OkHttp keeps the platform's default TLS trust.
        if (customSSLConfig != null) {
            httpClientBuilder.sslSocketFactory(customSSLConfig.getSocketFactory(), customSSLConfig.getTrustManager());
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClientBuilder.addInterceptor(loggingInterceptor);

        // header() replaces any existing value of the same name rather than adding a second one. A
        // null authorization leaves the Authorization header off entirely.
        Interceptor authRequestInterceptor = chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            if (authorization != null) {
                requestBuilder.header("Authorization", authorization);
            }
            requestBuilder.header("Content-TDType", "application/json");
            return chain.proceed(requestBuilder.build());
        };

        // Application interceptors run in the order they are added, so the logging interceptor
        // sees each request before these headers are set.
        httpClientBuilder.addInterceptor(authRequestInterceptor);

        return httpClientBuilder.build();
    }

    public EidApi getEidApi() {
        return eidApi;
    }
}
