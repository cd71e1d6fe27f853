/*
 * Each public method turns its request into one KeyServer call and hands it to enqueue, which
 * reports a 2xx body as success and anything else as an HttpStatus and ApiCode pair. An OkHttp
 * interceptor reads the session token from OtaSecurityManager on every request, so the token that
 * openSession stores reaches later calls without rebuilding the client. Timeouts come from
 * OtaSecurityManager at construction, and configureNetworkTimeouts can replace the client
 * afterwards. Retrofit delivers callbacks through the mainThread executor.
 */
package com.callebex.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.response.SdkError;
import com.callebex.sdk.api.dto.response.SdkKey;
import com.callebex.sdk.api.dto.response.SdkRtcTime;
import com.callebex.sdk.api.dto.response.SdkSession;
import com.callebex.sdk.api.dto.response.SdkVehicle;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST client of the key server of one environment. Every answer reaches its ResultCallback on
 * the main thread; the session token got from openSession is sent with every later call.
 */
public class Api {

    private static final String TAG = "Api";
    /**
     * In seconds. This value is passed to OtaSecurityManager.getConnectTimeout, and the result of
     * that call sets the connect timeout.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 10;
    /**
     * In seconds. This value is passed to OtaSecurityManager.getReadTimeout, and the result of
     * that call sets the read timeout.
     */
    private static final long DEFAULT_READ_TIMEOUT = 20;

    interface KeyServer {
        @POST("v1/session")
        Call<SdkSession> openSession(@Body SdkSessionRequest request);

        @GET("v1/keys")
        Call<List<SdkKey>> getKeys();

        @GET("v1/keys/{otaId}")
        Call<SdkKey> getKey(@Path("otaId") Long otaId);

        @POST("v1/keys")
        Call<SdkKey> createKey(@Body SdkKeyRequest request);

        @PUT("v1/keys/{otaId}")
        Call<SdkKey> updateKey(@Path("otaId") Long otaId, @Body SdkKeyRequest request);

        @POST("v1/keys/{otaId}/enable")
        Call<SdkKey> enableKey(@Path("otaId") Long otaId);

        @POST("v1/keys/{otaId}/end")
        Call<SdkKey> endKey(@Path("otaId") Long otaId);

        @POST("v1/keys/{otaId}/tokens")
        Call<SdkKey> generateTokens(@Path("otaId") Long otaId);

        /**
         * Retrofit leaves a null page or size out of the query string, so a request with unset
         * fields asks for the server's default page.
         */
        @GET("v1/vehicles")
        Call<List<SdkVehicle>> getVehicles(@Query("page") Integer page, @Query("size") Integer size);

        @GET("v1/rtc")
        Call<SdkRtcTime> getSecuredRtcTime(@Query("keyInfoId") long keyInfoId, @Query("random") String random);

        /**
         * The Void answers here and in syncVehicleData reach ResultCallback.success with null
         * data.
         */
        @POST("v1/logs")
        Call<Void> sendLogActions(@Body SdkLogRequest request);

        @POST("v1/syntheses")
        Call<Void> syncVehicleData(@Body SdkSynthesisRequest request);
    }

    private final Url url;
    private final Gson gson = new Gson();
    private final OtaSecurityManager securityManager = new OtaSecurityManager();
    /**
     * Posts every Retrofit callback to the main looper, so the success and failure methods of
     * ResultCallback run on the UI thread.
     */
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };
    /**
     * This field is not final because configureNetworkTimeouts replaces it. Calls that were
     * already enqueued keep the client they were built with.
     */
    private KeyServer keyServer;

    public Api(Context context, Url url) {
        this.url = url;
        // The cast to int truncates the long timeouts that OtaSecurityManager returns.
        configureNetworkTimeouts((int) securityManager.getConnectTimeout(DEFAULT_CONNECT_TIMEOUT), (int) securityManager.getReadTimeout(DEFAULT_READ_TIMEOUT));
    }

    /**
     * Rebuilds the HTTP client with these timeouts, in seconds.
     */
    public void configureNetworkTimeouts(int connectTimeout, int readTimeout) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // The token is read per request, not when the client is built. While it is
                    // null no Authorization header is sent, as for the openSession call that
                    // obtains it.
                    String sessionToken = securityManager.getSessionToken();
                    if (sessionToken != null) {
                        request.header("Authorization", "Bearer " + sessionToken);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        // Retrofit rejects a base URL whose path does not end in a slash, so url.getUrl() must end
        // with one.
        keyServer = new Retrofit.Builder()
                .baseUrl(url.getUrl())
                .client(client)
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(KeyServer.class);
    }

    /**
     * On success the SDK is authenticated and holds the session token of the answer.
     */
    public void openSession(SdkSessionRequest request, final ResultCallback callback) {
        enqueue(keyServer.openSession(request), new ResultCallback() {
            @Override
            public void failure(HttpStatus statusCode, ApiCode errorCode) {
                callback.failure(statusCode, errorCode);
            }

            @Override
            public void success(Object data) {
                // The token is stored before callback.success runs, so any call made from inside
                // that callback already carries it. The cast relies on openSession being declared
                // as Call<SdkSession>.
                securityManager.setSessionToken(((SdkSession) data).getSessionToken());
                securityManager.setAuthenticated(true);
                callback.success(data);
            }
        });
    }

    public void getKeys(ResultCallback callback) {
        enqueue(keyServer.getKeys(), callback);
    }

    public void getKey(SdkKeyRequest request, ResultCallback callback) {
        // Only the otaId is used. It goes into the path, and the GET sends no body.
        enqueue(keyServer.getKey(request.getOtaId()), callback);
    }

    public void createKey(SdkKeyRequest request, ResultCallback callback) {
        enqueue(keyServer.createKey(request), callback);
    }

    public void updateKey(SdkKeyRequest request, ResultCallback callback) {
        // The otaId names the key in the path, and the whole request is also sent as the JSON
        // body.
        enqueue(keyServer.updateKey(request.getOtaId(), request), callback);
    }

    public void enableKey(SdkKeyRequest request, ResultCallback callback) {
        enqueue(keyServer.enableKey(request.getOtaId()), callback);
    }

    public void endKey(SdkKeyRequest request, ResultCallback callback) {
        enqueue(keyServer.endKey(request.getOtaId()), callback);
    }

    public void generateTokens(SdkKeyRequest request, ResultCallback callback) {
        enqueue(keyServer.generateTokens(request.getOtaId()), callback);
    }

    public void getVehicles(SdkVehicleRequest request, ResultCallback callback) {
        enqueue(keyServer.getVehicles(request.getPage(), request.getSize()), callback);
    }

    public void getSecuredRtcTime(long keyInfoId, String random, ResultCallback callback) {
        enqueue(keyServer.getSecuredRtcTime(keyInfoId, random), callback);
    }

    public void sendLogActions(SdkLogRequest request, ResultCallback callback) {
        enqueue(keyServer.sendLogActions(request), callback);
    }

    public void syncVehicleData(SdkSynthesisRequest request, ResultCallback callback) {
        enqueue(keyServer.syncVehicleData(request), callback);
    }

    /**
     * Retrofit runs the call on its own threads and returns through mainThread. Every outcome ends
     * in exactly one callback.success or callback.failure.
     */
    private <T> void enqueue(Call<T> call, final ResultCallback callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful covers codes 200 to 299. The body passed on is the Gson-decoded
                // object, or null for a Void call.
                if (response.isSuccessful()) {
                    callback.success(response.body());
                    return;
                }
                // UNKNOWN_ERROR remains the code when the error body is empty, is not JSON, or the
                // decoding throws.
                ApiCode apiCode = ApiCode.UNKNOWN_ERROR;
                try {
                    // Gson returns null on an empty body and throws a RuntimeException subclass on
                    // malformed JSON. Both cases keep UNKNOWN_ERROR.
                    SdkError error = gson.fromJson(response.errorBody().charStream(), SdkError.class);
                    if (error != null) {
                        apiCode = ApiCode.fromReturnCode(error.getReturnCode());
                    }
                } catch (RuntimeException e) {
                    OtaLogger.log(Log.WARN, TAG, "Unreadable error answer: " + e.getMessage());
                }
                OtaLogger.log(Log.WARN, TAG, call.request().url() + " failed: " + response.code() + " " + apiCode);
                // For example, a 404 whose body holds a returnCode gives HttpStatus.fromCode(404)
                // and the ApiCode mapped from that returnCode.
                callback.failure(HttpStatus.fromCode(response.code()), apiCode);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                OtaLogger.log(Log.WARN, TAG, call.request().url() + " failed: " + t);
                callback.failure(HttpStatus.NO_RESPONSE, ApiCode.UNKNOWN_ERROR);
            }
        });
    }
}
