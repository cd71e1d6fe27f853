/*
 * Builds an Android Typeface from an asset path or, failing that, from a family name, then applies
 * an optional style given by name. loadFontStyle tries loadFromFontPath first and falls back to
 * loadFromFontFamily only when the asset lookup yields null. Both helpers log and return null on
 * exceptions. When neither yields a typeface the result is null, and the style is applied only to
 * a typeface that was found.
 */
package eu.wellevex.sdklite.video.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontLoader {

    private static final String TAG = FontLoader.class.getName();

    public static Typeface loadFontStyle(String fontPath, String fontFamily, String fontStyle, Context context) {
        Typeface typeface = loadFromFontPath(fontPath, context);
        if (typeface == null) {
            typeface = loadFromFontFamily(fontFamily);
        }

        if (typeface != null) {
            if (fontStyle != null) {
                // The style is matched by StyleOwn.getStyleFont, so an unknown style name produces
                // a plain NORMAL derivation.
                typeface = Typeface.create(typeface, StyleOwn.getStyleFont(fontStyle));
            }
        } else {
            typeface = null;
        }

        return typeface;
    }

    private static Typeface loadFromFontPath(String fontPath, Context context) {
        if (fontPath != null) {
            try {
                // Any failure to load the asset, such as a missing file, is caught so that the
                // family-name fallback can still be tried.
                return Typeface.createFromAsset(context.getAssets(), fontPath);
            } catch (Exception ex) {
                Log.d(TAG, "loadFromFontPath: Font Path " + fontPath + "not found ");
            }
        }
        return null;
    }


    private static Typeface loadFromFontFamily(String fontFamily) {
        if (fontFamily != null) {
            try {
                return Typeface.create(fontFamily, Typeface.NORMAL);
            } catch (Exception ex) {
                Log.d(TAG, "loadFromFontFamily: Font Family " + fontFamily + "not found ");
            }
        }
        return null;
    }

    public enum StyleOwn {
        NORMAL("normal", Typeface.NORMAL),
        BOLD("bold", Typeface.BOLD),
        ITALIC("italic", Typeface.ITALIC),
        BOLD_ITALIC("bold-italic", Typeface.BOLD_ITALIC);

        private String styleName;
        private int styleId;

        StyleOwn(String styleName, int styleId) {
            this.styleName = styleName;
            this.styleId = styleId;
        }

        public String getStyleName() {
            return styleName;
        }

        public int getStyleId() {
            return styleId;
        }

        /**
         * Matches names ignoring case, so "Bold-Italic" gives Typeface.BOLD_ITALIC. Null or
         * unmatched names give Typeface.NORMAL.
         */
        public static int getStyleFont(String styleName) {

            if (styleName != null) {
                for (StyleOwn value : values()) {
                    if (value.getStyleName().toUpperCase().equals(styleName.toUpperCase())) {
                        return value.getStyleId();
                    }
                }
            }

            return Typeface.NORMAL;
        }
    }
}
