/*
 * Holds the drawable resource for the audio button, read from the AudioButton styleable and
 * defaulting to the volume toggle background. The other overrides give the style, attribute array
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
public class AudioButtonConfiguration extends UIConfiguration {

    public static final int DEFAULT_DRAWABLE = R.drawable.bg_volume_toggle;

    private int drawableId;

    public AudioButtonConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        // getResourceId returns DEFAULT_DRAWABLE when the attribute is unset.
        drawableId = attrs.getResourceId(R.styleable.AudioButton_eid_drawable, DEFAULT_DRAWABLE);
    }

    @Override
    int getStyle() {
        return R.style.AudioButton;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.AudioButton;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.AudioButton_eid_show;
    }

}
