/*
 * Base for themed UI settings: construction resolves the subclass's style, stores the show flag
 * (true when unset) and passes the same TypedArray to config.
 */
package eu.wellevex.sdklite.video.ui.config;

import android.content.Context;
import android.content.res.TypedArray;

import lombok.Data;

@Data
public abstract class UIConfiguration {

    private boolean show;

    /**
     * This runs before subclass field initializers, so an initializer on a subclass field would
     * overwrite what config set.
     */
    public UIConfiguration(Context context) {
        init(context);
    }

    private void init(Context context) {
        TypedArray attrs = context.getTheme().obtainStyledAttributes(this.getStyle(), this.getAttrs());
        try {
            this.show = attrs.getBoolean(getStyleableShow(), true);
            this.config(context, attrs);
        } finally {
            attrs.recycle();
        }
    }

    abstract int getStyle();

    abstract int[] getAttrs();

    abstract int getStyleableShow();

    abstract void config(Context context, TypedArray attrs);
}
