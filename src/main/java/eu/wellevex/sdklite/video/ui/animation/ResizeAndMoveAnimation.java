/*
 * Animates a view's size and position by rewriting its ConstraintLayout width, height, left margin
 * and top margin on every frame, so the surrounding layout reflows as it goes. Each value moves
 * linearly from its start value to its end value, driven by the interpolated time that the
 * Animation framework passes in.
 */
package eu.wellevex.sdklite.video.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ResizeAndMoveAnimation extends Animation {

    private int fromWidth;
    private int fromHeight;
    private int fromTopMargin;
    private int fromLeftMargin;

    private int toTopMargin;
    private int toLeftMargin;
    private int toWidth;
    private int toHeight;

    private View view;

    /**
     * Starts from the view's current layout params, so the view must already hold
     * ConstraintLayout.LayoutParams or the cast throws.
     */
    public ResizeAndMoveAnimation(final View view, final int toLeftMargin, final int toTopMargin, final int toWidth, final int toHeight, final int duration) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        init(view, layoutParams.leftMargin, toLeftMargin, layoutParams.topMargin, toTopMargin, layoutParams.width, toWidth, layoutParams.height, toHeight, duration);
    }

    /**
     * Takes explicit start values, given as from and to pairs for left margin, top margin, width
     * and height in that order.
     */
    public ResizeAndMoveAnimation(final View view, final int fromLeftMargin, final int toLeftMargin, final int fromTopMargin, final int toTopMargin, final int fromWidth, final int toWidth, final int fromHeight, final int toHeight, final int duration) {
        init(view, fromLeftMargin, toLeftMargin, fromTopMargin, toTopMargin, fromWidth, toWidth, fromHeight, toHeight, duration);
    }

    private void init(final View view, final int fromLeftMargin, final int toLeftMargin, final int fromTopMargin, final int toTopMargin,
                      final int fromWidth, final int toWidth, final int fromHeight, final int toHeight, final int duration) {
        this.toTopMargin = toTopMargin;
        this.toLeftMargin = toLeftMargin;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
        this.fromTopMargin = fromTopMargin;
        this.fromLeftMargin = fromLeftMargin;
        this.view = view;
        this.setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();

        // For fromWidth 100, toWidth 300 and interpolatedTime 0.5 this gives 100 + 200 * 0.5 =
        // 200; the int cast drops any fraction toward zero.
        layoutParams.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        layoutParams.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        layoutParams.leftMargin = (int) (fromLeftMargin + (toLeftMargin - fromLeftMargin) * interpolatedTime);
        layoutParams.topMargin = (int) (fromTopMargin + (toTopMargin - fromTopMargin) * interpolatedTime);

        // The params are changed in place, so without this request the new size and margins would
        // not be measured and drawn.
        view.requestLayout();
    }
}
