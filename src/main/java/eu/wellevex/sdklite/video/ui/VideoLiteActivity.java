/*
 * Gives the video flow a VideoIDLiteService and two SurfaceViews, one for the full video and one
 * for the picture-in-picture video, each sized to fill its parent. The surfaces are built before
 * super.onCreate, so anything the inherited onCreate does through getFullVideo or getPipVideo gets
 * them rather than null.
 */
package eu.wellevex.sdklite.video.ui;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.service.VideoIDLiteService;

public abstract class VideoLiteActivity extends VideoBaseActivity {

    private SurfaceView fullVideo;
    private SurfaceView pipVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        fullVideo = new SurfaceView(this);
        fullVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pipVideo = new SurfaceView(this);
        pipVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected VideoIDLiteService getVideoIDService() {
        VideoIDLiteService videoIDService;
        // Builds a new service on each call; a null videoService falls back to
        // VideoService.VIDEO_ID.
        videoIDService = new VideoIDLiteService(this, environment, docucmentType, videoService == null ? VideoService.VIDEO_ID : videoService, imageViewAux, restClient);
        return videoIDService;
    }

    @Override
    public SurfaceView getFullVideo() {
        return fullVideo;
    }

    @Override
    public SurfaceView getPipVideo() {
        return pipVideo;
    }

}
