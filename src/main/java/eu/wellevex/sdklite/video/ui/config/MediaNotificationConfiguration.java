/*
 * Collects the look of the media notification from the MediaNotification styleable: background
 * colors for image and video content, the accept button drawable, colors, sizes and typefaces for
 * title, message and button text, and colors for captcha text, line and cursor. Every attribute
 * has a fallback, mostly taken from app resources, so an unset attribute still yields a usable
 * value. Each typeface is resolved through FontLoader from three string attributes. The remaining
 * overrides give the style, attribute array and show-flag index that this configuration uses.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.Dimension;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.font.FontLoader;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MediaNotificationConfiguration extends UIConfiguration {

    public static final int DEFAULT_ACCEPT_DRAWABLE = R.drawable.bg_accept_button;
    private int titleTextColor;
    /**
     * Text sizes come from TypedArray.getDimension, so they hold pixels with the unit already
     * converted.
     */
    private @Dimension float titleTextSize;
    private Typeface titleTypeface;
    private int messageTextColor;
    private @Dimension float messageTextSize;
    private Typeface messageTypeface;
    private int buttonTextColor;
    private @Dimension float buttonTextSize;
    private Typeface buttonTypeface;
    private int imageBackgroundColor;
    private int videoBackgroundColor;
    private int drawableAcceptId;
    private int captchaTextColor;
    private int captchaLineColor;
    private int captchaCursorColor;

    public MediaNotificationConfiguration(Context context) {
        super(context);
    }

    @Override
    void config(Context context, TypedArray attrs) {
        // Image content gets a background color defined in resources, while video content defaults
        // to plain white.
        imageBackgroundColor = attrs.getColor(R.styleable.MediaNotification_eid_imageBackgroundColor, context.getResources().getColor(R.color.notificationBackgroundColor));
        videoBackgroundColor = attrs.getColor(R.styleable.MediaNotification_eid_videoBackgroundColor, Color.WHITE);

        drawableAcceptId = attrs.getResourceId(R.styleable.MediaNotification_eid_acceptButtonDrawable, DEFAULT_ACCEPT_DRAWABLE);

        titleTextColor = attrs.getColor(R.styleable.MediaNotification_eid_titleTextColor, context.getResources().getColor(R.color.colorCivitana));
        titleTextSize = attrs.getDimension(R.styleable.MediaNotification_eid_titleTextSize, context.getResources().getDimension(R.dimen.titleTextSize));
        // Path, family and style are read as strings and passed together; any of them is null when
        // its attribute is unset, so FontLoader receives only the ones that are given.
        titleTypeface = FontLoader.loadFontStyle(
                attrs.getString(R.styleable.MediaNotification_eid_titleTextFontPath),
                attrs.getString(R.styleable.MediaNotification_eid_titleTextFontFamily),
                attrs.getString(R.styleable.MediaNotification_eid_titleTextFontStyle),
                context);

        // Unlike the title and button colors, the message color falls back to black rather than to
        // a resource color.
        messageTextColor = attrs.getColor(R.styleable.MediaNotification_eid_messageTextColor, Color.BLACK);
        messageTextSize = attrs.getDimension(R.styleable.MediaNotification_eid_messageTextSize, context.getResources().getDimension(R.dimen.messageTextSize));
        messageTypeface = FontLoader.loadFontStyle(
                attrs.getString(R.styleable.MediaNotification_eid_messageTextFontPath),
                attrs.getString(R.styleable.MediaNotification_eid_messageTextFontFamily),
                attrs.getString(R.styleable.MediaNotification_eid_messageTextFontStyle),
                context);

        buttonTextColor = attrs.getColor(R.styleable.MediaNotification_eid_buttonTextColor, context.getResources().getColor(R.color.colorCivitana));
        buttonTextSize = attrs.getDimension(R.styleable.MediaNotification_eid_buttonTextSize, context.getResources().getDimension(R.dimen.buttonTextSize));
        buttonTypeface = FontLoader.loadFontStyle(
                attrs.getString(R.styleable.MediaNotification_eid_buttonTextFontPath),
                attrs.getString(R.styleable.MediaNotification_eid_buttonTextFontFamily),
                attrs.getString(R.styleable.MediaNotification_eid_buttonTextFontStyle),
                context);

        // Captcha text defaults to the platform black, while the captcha line and cursor share the
        // resource color used as the default for title and button text.
        captchaTextColor = attrs.getColor(R.styleable.MediaNotification_eid_captchaColorText, context.getResources().getColor(android.R.color.black));
        captchaLineColor = attrs.getColor(R.styleable.MediaNotification_eid_captchaColorLine, context.getResources().getColor(R.color.colorCivitana));
        captchaCursorColor = attrs.getColor(R.styleable.MediaNotification_eid_captchaColorCursor, context.getResources().getColor(R.color.colorCivitana));
    }

    @Override
    int getStyle() {
        return R.style.MediaNotification;
    }

    @Override
    int[] getAttrs() {
        return R.styleable.MediaNotification;
    }

    @Override
    int getStyleableShow() {
        return R.styleable.MediaNotification_eid_show;
    }
}
