/*
 * Holds the region-of-interest frame settings taken from the theme: the frame drawable, the
 * drawable shown while scanning, and whether scanning is shown at all.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;

import eu.wellevex.sdklite.video.R;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RoiConfiguration extends UIConfiguration {

    /**
     * These are public so other code can fall back to the same drawables that the theme lookup
     * uses when an attribute is unset.
     */
    public static final int DEFAULT_ROI_DRAWABLE = R.drawable.bg_roi_rect;

    public static final int DEFAULT_SCANNING_DRAWABLE = R.drawable.bg_circular_progress;

    private int drawableRoiId;

    private int drawableScanningId;

    private boolean showScanning;

    public RoiConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        this.drawableRoiId = attrs.getResourceId(R.styleable.Roi_eid_drawable, DEFAULT_ROI_DRAWABLE);
        this.drawableScanningId = attrs.getResourceId(R.styleable.Roi_eid_scanningDrawable, DEFAULT_SCANNING_DRAWABLE);
        // Scanning is shown unless the theme sets this attribute to false.
        this.showScanning = attrs.getBoolean(R.styleable.Roi_eid_showScanning, true);
    }

    @Override
    int getStyle() {
        return R.style.Roi;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.Roi;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.Roi_eid_show;
    }
}
