/*
 * Holds the drawable resource for face detection, read from the FaceDetection styleable and
 * defaulting to the face detection background. The other overrides give the style, attribute array
 * and show-flag index that this configuration uses.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;

import eu.wellevex.sdklite.video.R;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FaceDetectionConfiguration extends UIConfiguration {

    public static final int DEFAULT_DRAWABLE = R.drawable.bg_face_detection;

    private int drawableId;

    public FaceDetectionConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        // An unset attribute yields DEFAULT_DRAWABLE.
        drawableId = attrs.getResourceId(R.styleable.FaceDetection_eid_drawable, DEFAULT_DRAWABLE);
    }

    @Override
    int getStyle() {
        return R.style.FaceDetection;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.FaceDetection;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.FaceDetection_eid_show;
    }

}
