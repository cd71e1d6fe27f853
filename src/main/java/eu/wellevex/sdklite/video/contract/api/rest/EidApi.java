/*
 * Retrofit endpoint declarations for the service: fetch the SDK settings, fetch one document type
 * by id, and post an error report for each of the three flows. Each call returns a Single that
 * emits one decoded response or an error.
 */
package eu.wellevex.sdklite.video.contract.api.rest;

import eu.wellevex.sdklite.video.contract.dto.domain.IDType;
import eu.wellevex.sdklite.video.contract.dto.rest.response.ErrorReported;
import eu.wellevex.sdklite.video.contract.dto.rest.response.SdkSettings;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EidApi {

    @GET("videoid.sdkSettings")
    Single<SdkSettings> getSdkSettings();

    /**
     * The id goes into the path, e.g. 7 gives videoid.idtypes/7.
     */
    @GET("videoid.idtypes/{id}")
    Single<IDType> getVideoIDType(@Path("id") int docTypeId);

    @POST("videoid.failure")
    Single<Object> reportVideoIdError(@Body ErrorReported errorDto);

    @POST("videoscan.failure")
    Single<Object> reportVideoScanError(@Body ErrorReported errorDto);

    @POST("smileid.failure")
    Single<Object> reportSmileIdError(@Body ErrorReported errorDto);

}
