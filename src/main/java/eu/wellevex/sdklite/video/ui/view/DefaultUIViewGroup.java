/*
 * Inflates a fixed overlay layout and drives its parts: a region-of-interest frame, a scanning
 * indicator, a face box, a tick animation, a notification label and an audio toggle. Each part is
 * switched on or off once from configuration objects read at construction, and every show method
 * quietly does nothing for a disabled part. Notifications share one Handler and one pending
 * acknowledgement callback, so that each shown notification's callback runs once. The ROI must be
 * set through initRoi before showRoi is called.
 */
package eu.wellevex.sdklite.video.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.ui.animation.ResizeAndMoveAnimation;
import eu.wellevex.sdklite.video.ui.animation.RunnableAnimation;
import eu.wellevex.sdklite.video.ui.config.AudioButtonConfiguration;
import eu.wellevex.sdklite.video.ui.config.FaceDetectionConfiguration;
import eu.wellevex.sdklite.video.ui.config.NotificationConfiguration;
import eu.wellevex.sdklite.video.ui.config.RoiConfiguration;
import lombok.Getter;
import lombok.Setter;

public class DefaultUIViewGroup extends ConstraintLayout {

    /**
     * Inset in pixels applied to the notification label's margins.
     */
    private static final int NOTIFICATION_MARGIN = 30;

    @Getter
    private ToggleButton audioSwitch;
    private View roiView;
    private View faceDetectionView;

    private TickView tickView;

    private TextView notificationView;
    private MKLoader scanningView;

    private Animation notificationAnimationIn;
    private RunnableAnimation notificationAnimationOut;

    private Drawable notificationInfoDrawable;
    private Drawable notificationWarningDrawable;

    @Setter
    private Size screenSize;
    private Quad roiQuad;
    private ConstraintLayout.LayoutParams notificationViewLayout;

    private boolean showRoi = true;
    private boolean showNotification = true;
    private boolean showFaceDetection = true;
    private boolean showScanning = true;

    /**
     * Callback of the notification now on screen; cleared as soon as it runs so it never runs
     * twice.
     */
    private Runnable pendingNotificationAck = null;

    /**
     * Created during view construction, so it posts to that thread's looper.
     */
    private final Handler notificationsHandler = new Handler();

    public DefaultUIViewGroup(Context context) {
        super(context);
        init(context);
    }

    public DefaultUIViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultUIViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void config(Context context) {
        RoiConfiguration roiConfiguration = new RoiConfiguration(context);
        showRoi = roiConfiguration.isShow();
        // A custom drawable replaces the layout's background only when it differs from the default
        // id.
        if (roiConfiguration.getDrawableRoiId() != RoiConfiguration.DEFAULT_ROI_DRAWABLE) {
            roiView.setBackground(ContextCompat.getDrawable(context, roiConfiguration.getDrawableRoiId()));
        }
        showScanning = roiConfiguration.isShowScanning();

        FaceDetectionConfiguration faceConfig = new FaceDetectionConfiguration(context);
        showFaceDetection = faceConfig.isShow();
        if (faceConfig.getDrawableId() != FaceDetectionConfiguration.DEFAULT_DRAWABLE) {
            faceDetectionView.setBackground(ContextCompat.getDrawable(context, faceConfig.getDrawableId()));
        }

        NotificationConfiguration notificationConfiguration = new NotificationConfiguration(context);
        showNotification = notificationConfiguration.isShow();
        notificationInfoDrawable = ContextCompat.getDrawable(context, notificationConfiguration.getDrawableInfoId());
        notificationWarningDrawable = ContextCompat.getDrawable(context, notificationConfiguration.getDrawableWarningId());
        notificationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, notificationConfiguration.getTextSize());
        notificationView.setTextColor(notificationConfiguration.getTextColor());
        if (notificationConfiguration.getTypeface() != null) {
            notificationView.setTypeface(notificationConfiguration.getTypeface());
        }

        AudioButtonConfiguration audioButtonConfiguration = new AudioButtonConfiguration(context);

        if (audioButtonConfiguration.isShow()) {
            if (audioButtonConfiguration.getDrawableId() != AudioButtonConfiguration.DEFAULT_DRAWABLE) {
                audioSwitch.setBackground(ContextCompat.getDrawable(context, audioButtonConfiguration.getDrawableId()));
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            audioSwitch.setVisibility(View.INVISIBLE);
        }
    }

    private void init(Context context) {

        // Views are looked up before config runs because config changes their backgrounds and
        // visibility.
        inflate(getContext(), R.layout.default_uiview, this);
        audioSwitch = findViewById(R.id.audioToggleButton);
        roiView = findViewById(R.id.roiView);
        faceDetectionView = findViewById(R.id.faceDetectionView);
        tickView = findViewById(R.id.tickView);
        notificationView = findViewById(R.id.notificationLabel);
        scanningView = findViewById(R.id.scanningView);
        // The scanning indicator starts GONE and is later toggled only between VISIBLE and
        // INVISIBLE.
        scanningView.setVisibility(View.GONE);
        notificationViewLayout = (ConstraintLayout.LayoutParams) notificationView.getLayoutParams();

        notificationAnimationIn = AnimationUtils.loadAnimation(context, R.anim.bounce_animation);
        notificationAnimationOut = new RunnableAnimation(notificationView, R.anim.bounce_animation);
        // Mapping progress p to |p - 1| plays the bounce animation backwards, from its end state
        // to its start.
        notificationAnimationOut.getAnimation().setInterpolator(input -> Math.abs(input - 1f));

        config(context);
    }

    public void initRoi(Quad quad) {
        roiQuad = quad;
    }

    public void showRoi() {

        // Hides the scanning indicator first, while the ROI is still in its old visibility state.
        showDocumentDetection(false);

        if (showRoi) {
            // Animates the ROI frame using the quad's top-left corner and size, each paired with
            // zero.
            roiView.startAnimation(new ResizeAndMoveAnimation(roiView, 0,
                    roiQuad.getP1().getX(), 0,
                    roiQuad.getP1().getY(), 0,
                    roiQuad.getWidth(), 0,
                    roiQuad.getHeight(), 200));

            // Puts the label inside the ROI with equal side insets; e.g. a corner at (40, 300)
            // gives bottom margin 330 and left and right margins of 70.
            notificationViewLayout.bottomMargin = roiQuad.getP1().getY() + NOTIFICATION_MARGIN;
            notificationViewLayout.leftMargin = roiQuad.getP1().getX() + NOTIFICATION_MARGIN;
            notificationViewLayout.rightMargin = notificationViewLayout.leftMargin;
            notificationView.requestLayout();

            roiView.setVisibility(View.VISIBLE);
        }
    }

    public void hideRoi() {

        // Must come before the ROI becomes INVISIBLE, since showDocumentDetection ignores calls
        // once that has happened.
        showDocumentDetection(false);

        notificationView.setVisibility(View.INVISIBLE);

        if (showRoi) {
            roiView.setVisibility(View.INVISIBLE);
            // Zero size means the next showRoi animates from an empty frame.
            roiView.getLayoutParams().width = 0;
            roiView.getLayoutParams().height = 0;
            roiView.requestLayout();

            notificationViewLayout.leftMargin = NOTIFICATION_MARGIN;
            notificationViewLayout.rightMargin = NOTIFICATION_MARGIN;
            notificationView.requestLayout();
        }
    }

    public void showTick(Runnable runnable) {
        // When the tick is disabled, the callback runs synchronously here, so callers get it
        // either way.
        if (tickView.isEnabled()) {
            tickView.setVisibility(View.VISIBLE);
            tickView.startAnimation(runnable);
        } else {
            runnable.run();
        }
    }

    public void showDocumentDetection(boolean show) {
        // The indicator changes only when scanning is enabled and either the ROI is off or its
        // frame is not INVISIBLE.
        if (showScanning && (!showRoi || roiView.getVisibility() != View.INVISIBLE)) {
            if (show) {
                scanningView.setVisibility(View.VISIBLE);
            } else {
                scanningView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showFaceDetection(Quad quad) {
        // A null quad is ignored and leaves the face box as it was; hiding it needs
        // hideFaceDetection.
        if (showFaceDetection && quad != null) {
            faceDetectionView.setVisibility(View.VISIBLE);
            faceDetectionView.startAnimation(new ResizeAndMoveAnimation(faceDetectionView,
                    quad.getP1().getX(), quad.getP1().getY(),
                    quad.getWidth(), quad.getHeight(), 200));
        }
    }

    public void hideFaceDetection() {
        if (showFaceDetection) {
            faceDetectionView.setVisibility(View.INVISIBLE);
        }
    }

    public void showNotification(String message, Notification.NotificationAction action, Runnable ack, int duration) {

        // When notifications are disabled, the ack is neither stored nor run.
        if (!showNotification) return;

        // Any earlier notification's ack runs now, before the new one replaces it.
        executeNotificationAck();
        pendingNotificationAck = ack;

        // Cancels the earlier auto-hide timer so it cannot hide or acknowledge this newer message.
        notificationsHandler.removeCallbacksAndMessages(null);

        notificationView.setText(message);
        notificationView.setBackground(action == Notification.NotificationAction.WARNING ? notificationWarningDrawable : notificationInfoDrawable);

        if (notificationView.getVisibility() != View.VISIBLE) {
            notificationView.setVisibility(View.VISIBLE);
        }

        notificationView.startAnimation(notificationAnimationIn);

        // With duration zero or less the label stays up, and its ack waits for the next
        // notification.
        if (duration > 0) {
            notificationsHandler.postDelayed(() -> {
                hideNotification();
                executeNotificationAck();
            }, duration);
        }
    }

    private void executeNotificationAck() {
        if (pendingNotificationAck != null) {
            pendingNotificationAck.run();
            pendingNotificationAck = null;
        }
    }

    public void hideNotification() {
        // Starts only the reverse animation and leaves the pending ack in place.
        if (notificationView.getVisibility() == View.VISIBLE) {
            notificationView.startAnimation(notificationAnimationOut.getAnimation());
        }
    }

    public void disableAudioButton() {
        audioSwitch.setVisibility(View.INVISIBLE);
    }
}
