package eu.wellevex.sdklite.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The SDK's loading indicator, under the name its layouts and views use; the served MKLoader
 * draws it.
 */
public class MKLoader extends com.tuyenmonkey.mkloader.MKLoader {

    public MKLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
