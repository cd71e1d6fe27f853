/*
 * Reads how notification labels look from the theme: the info and warning background drawables,
 * the text color, the text size and the typeface. Each value falls back to a built-in default when
 * the theme leaves its attribute unset. The base class resolves the style returned by getStyle
 * against the attribute array from getAttrs, and then calls config with the result.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.font.FontLoader;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NotificationConfiguration extends UIConfiguration {

    private int drawableInfoId;

    private int drawableWarningId;

    private int textColor;

    private float textSize;

    private Typeface typeface;

    public NotificationConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        this.drawableInfoId = attrs.getResourceId(R.styleable.Notification_eid_infoDrawable, R.drawable.bg_notification_info_label);
        this.drawableWarningId = attrs.getResourceId(R.styleable.Notification_eid_warningDrawable, R.drawable.bg_notification_warning_label);
        this.textColor = attrs.getColor(R.styleable.Notification_eid_textColor, Color.WHITE);
        // getDimension returns a pixel value, so both the themed size and the fallback dimension
        // resource are already converted from their declared unit.
        this.textSize = attrs.getDimension(R.styleable.Notification_eid_textSize, context.getResources().getDimension(R.dimen.notificationTextSize));
        this.typeface = FontLoader.loadFontStyle(attrs.getString(R.styleable.Notification_eid_textFontPath), attrs.getString(R.styleable.Notification_eid_textFontFamily), attrs.getString(R.styleable.Notification_eid_textFontStyle), context);
    }

    @Override
    int getStyle() {
        return R.style.Notification;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.Notification;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.Notification_eid_show;
    }
}
