/*
 * Reads the tick animation settings from the theme: the line color and line width, both with
 * resource defaults, and a duration.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;

import eu.wellevex.sdklite.video.R;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TickConfiguration extends UIConfiguration {

    private static final int ONE_SECOND = 1000;

    private int linesColor;

    private float linesWitdh;

    /**
     * The duration is in milliseconds: a theme value of 3 gives 3000, and an unset attribute gives
     * 1 * ONE_SECOND = 1000.
     */
    private int durationTime;

    public TickConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        this.linesColor = attrs.getColor(R.styleable.Tick_eid_linesColor, context.getResources().getColor(R.color.colorCivitana));
        // The width is in pixels, since getDimension converts both the themed value and the
        // fallback dimension resource.
        this.linesWitdh = attrs.getDimension(R.styleable.Tick_eid_linesWidth, context.getResources().getDimension(R.dimen.linesWidth));
        // attribute is given in seconds, stored in milliseconds
        this.durationTime = attrs.getInteger(R.styleable.Tick_eid_durationTime, 1) * ONE_SECOND;
    }

    @Override
    int getStyle() {
        return R.style.Tick;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.Tick;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.Tick_eid_show;
    }
}
