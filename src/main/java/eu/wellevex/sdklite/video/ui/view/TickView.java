/*
 * Draws a configurable check-mark animation: first a circle with a gap, then a tick stroke, then
 * it resets and runs a caller's callback. startAnimation records the start time and builds both
 * paths from the current view size. onDraw then redraws about every sixteen milliseconds, showing
 * a growing share of each path by elapsed time. mClearCanvas ensures the reset and callback happen
 * only once per start.
 */
package eu.wellevex.sdklite.video.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import eu.wellevex.sdklite.video.ui.config.TickConfiguration;

public class TickView extends View {

    private static final int ONE_SECOND = 1000;
    /**
     * Arc start angle and sweep in degrees, so the circle leaves a 45 degree gap.
     */
    private static final int INITIAL_GRADE = -45;
    private static final int LAST_GRADE = 315;
    private static final int FRAMES_PER_SECOND = 60;

    private Path mTickPath = new Path();
    private Path mCirclePath = new Path();
    private Paint mTickPaint = new Paint();
    private PathMeasure mPathMeasure = new PathMeasure();
    private PathMeasure mPathCircleMeasure = new PathMeasure();
    private Path mSegment = new Path();
    private final RectF mArcRect = new RectF();
    /**
     * Boxed, and unboxed by isEnabled and every check, so it depends on the configuration
     * returning a value.
     */
    private Boolean mShowTick;
    private int mTickDurationTime;
    private long mStartTime;
    private boolean mClearCanvas = false;

    private Runnable mRunnable;

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TickConfiguration configuration = new TickConfiguration(context);
        mShowTick = configuration.isShow();
        mTickDurationTime = configuration.getDurationTime();
        mTickPaint.setColor(configuration.getLinesColor());
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeWidth(configuration.getLinesWitdh());
        mTickPaint.setAntiAlias(true);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * DefaultUIViewGroup reads this to decide whether to play the tick or run the callback at
     * once.
     */
    @Override
    public boolean isEnabled() {
        return mShowTick;
    }

    public void startAnimation(Runnable runnable) {

        if (!mShowTick){
            runnable.run();
            return;
        }

        // The paths come from getWidth and getHeight, so the view must already be laid out.
        mStartTime = System.currentTimeMillis();
        mClearCanvas = true;

        setUpTickPath();

        postInvalidate();

        mRunnable = runnable;
    }

    private void setUpTickPath() {
        int w = getWidth();
        int h = getHeight();
        int r;

        // Example for 300x600: r = 100, arc box (50, 200, 250, 400), tick from (100, 250) to (150,
        // 325) to (300, 150).
        if (w < h) {
            r = w / 3;
        } else {
            r = h / 3;
        }

        mArcRect.set(w / 2 - (float) r, h / 2 - (float) r, w / 2 + (float) r, h / 2 + (float) r);
        mCirclePath.addArc(mArcRect, INITIAL_GRADE, LAST_GRADE);
        mTickPath.moveTo(w / 2 - (r / 2), h / 2 - (r / 2));
        mTickPath.lineTo(w / 2, h / 2 + (r / 4));
        mTickPath.lineTo(w / 2 + (w / (w < h ? 2 : 5)), h / 2 - (h / (w < h ? 4 : 2)));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (!mShowTick) return;

        long elapsed = System.currentTimeMillis() - mStartTime;

        // Example for a 1000 ms duration: circle 0 to 400 ms, tick 400 to 1000 ms, full mark held
        // until 1900 ms, and the frame after that resets and calls back.
        if (elapsed > mTickDurationTime - 100 + ONE_SECOND) {
            if (mClearCanvas) {
                resetTickView();
            }
            return;
        }

        mPathMeasure.setPath(mTickPath, false);
        mPathCircleMeasure.setPath(mCirclePath, false);

        if (elapsed < (mTickDurationTime * 2) / 5) {
            // Share of the circle drawn grows linearly with elapsed time; PathMeasure clamps
            // distances beyond the path length.
            mPathCircleMeasure.getSegment(0, (elapsed * mPathCircleMeasure.getLength()) / ((mTickDurationTime * 2) / 5), mSegment, true);
            canvas.drawPath(mSegment, mTickPaint);
        } else {
            canvas.drawPath(mCirclePath, mTickPaint);
            mPathMeasure.getSegment(0f, (mPathMeasure.getLength() * (elapsed - ((mTickDurationTime * 2) / 5)))
                    / ((mTickDurationTime * 3) / 5), mSegment, true);
            canvas.drawPath(mSegment, mTickPaint);
        }
        // Frames stop at duration plus one second, after the reset threshold, so at least one
        // frame sees the reset.
        if (elapsed < mTickDurationTime + ONE_SECOND)
            postInvalidateDelayed(ONE_SECOND / FRAMES_PER_SECOND);
    }

    private void resetTickView() {
        mClearCanvas = false;
        // Fresh paths stop the next startAnimation from adding to the previous shapes.
        mTickPath = new Path();
        mCirclePath = new Path();
        mPathMeasure = new PathMeasure();
        mPathCircleMeasure = new PathMeasure();
        mSegment = new Path();

        if(mRunnable != null) {
            mRunnable.run();
        }
    }
}
