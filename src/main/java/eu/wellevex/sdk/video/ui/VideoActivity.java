/*
 * Base activity that creates two WebRTC SurfaceViewRenderer views and hands them to the parent
 * activity as the full-screen and picture-in-picture surfaces. The full view fills its parent, and
 * the pip view is full width and wraps its content height. It also builds the VideoIDService from
 * the activity's inherited settings.
 */
package eu.wellevex.sdk.video.ui;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import eu.wellevex.sdk.video.service.VideoIDService;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;

import org.webrtc.SurfaceViewRenderer;

public abstract class VideoActivity extends VideoBaseActivity {

    private SurfaceViewRenderer pipVideo;

    private SurfaceViewRenderer fullVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullVideo = new SurfaceViewRenderer(this);
        fullVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pipVideo = new SurfaceViewRenderer(this);
        pipVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The renderers are assigned before the superclass onCreate runs, so from that point on
        // getFullVideo and getPipVideo return non-null views.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected VideoIDService getVideoIDService() {
        // A null videoService falls back to VIDEO_ID; the other arguments are inherited fields
        // passed as they stand.
        return new VideoIDService(this, environment, docucmentType,
                videoService != null ? videoService : VideoService.VIDEO_ID, imageViewAux, restClient);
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
