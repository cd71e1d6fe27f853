/*
 * Video ID activity that fixes the service type to VIDEO_ID and reads the document type from its
 * launching intent before parent setup runs.
 */
package eu.wellevex.sdk.videoid;

import android.os.Bundle;

import eu.wellevex.sdk.video.ui.VideoActivity;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;

public class VideoIDActivity extends VideoActivity {

    public static final String INTENT_DOCUMENT_TYPE =
            "eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they already hold their values when the
        // parent onCreate runs.
        videoService = VideoService.VIDEO_ID;
        setIntentProperties();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setIntentProperties() {
        // A missing extra yields -1.
        docucmentType = getIntent().getIntExtra(INTENT_DOCUMENT_TYPE, -1);
        super.setIntentProperties();
    }
}
