/*
 * Clips everything its children draw to the largest circle that fits the view, centred in it,
 * rebuilding that circle when the size changes.
 */
package eu.wellevex.sdklite.video.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircularFrameLayout extends FrameLayout {

    private Path clippingPath = new Path();

    public CircularFrameLayout(Context context) {
        super(context);
    }

    public CircularFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // clippingPath stays empty until the first size change, and it is rebuilt only when the
        // size really differs.
        if (w != oldw || h != oldh) {
            // Example: 300x200 gives radius 100 centred at (150, 100); integer division drops the
            // half pixel of odd sizes.
            int radius = Math.min(w, h) / 2;
            clippingPath = new Path();
            clippingPath.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving before clipping and restoring to that count afterwards keeps the circular clip
        // from affecting whatever is drawn on the canvas after the children.
        int checkpoint = canvas.save();
        canvas.clipPath(clippingPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }
}
