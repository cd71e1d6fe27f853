/*
 * setIntentProperties fills the protected fields, then onCreate builds the views and audio player,
 * obtains the service and loads its configuration. onConfigurationLoaded applies the audio choice
 * and starts the connection. The other callbacks move their work onto the UI thread and drive
 * uiView, notification fragments and the highlight overlay. Completion, errors and a Back press
 * with no open notification end in finishWithResult, which, unless already finishing, destroys the
 * service and finishes.
 */
package eu.wellevex.sdklite.video.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.control.Messages;
import eu.wellevex.sdklite.video.contract.control.Phase;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.lite.IVideoSurfaces;
import eu.wellevex.sdklite.video.media.AudioPlayer;
import eu.wellevex.sdklite.video.network.RestClient;
import eu.wellevex.sdklite.video.service.NotificationAcknowledge;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;
import eu.wellevex.sdklite.video.service.VideoListener;
import eu.wellevex.sdklite.video.service.model.HighLightModelView;
import eu.wellevex.sdklite.video.ui.config.MediaNotificationConfiguration;
import eu.wellevex.sdklite.video.ui.fragment.MediaNotificationFragment;
import eu.wellevex.sdklite.video.ui.view.DefaultUIViewGroup;

import java.util.List;

/**
 * The video identification screen. It reads the caller's extras, runs the service from
 * getVideoIDService(), shows its callbacks and returns the result intent: RESULT_OK with RESULT (a
 * JSON object holding the videoId), or RESULT_CANCELED with RESULT_ERROR_CODE and
 * RESULT_ERROR_MESSAGE. Service callbacks may arrive on any thread.
 */
public abstract class VideoBaseActivity extends AppCompatActivity implements VideoListener, IVideoSurfaces {

    /**
     * Extra keys: the caller passes a Serializable Environment and a language string under the
     * first two; the outcome comes back under RESULT or the two error keys.
     */
    public static final String INTENT_ENVIRONMENT = "eu.wellevex.sdk.videoid.ENVIRONMENT";
    public static final String INTENT_LANGUAGE = "eu.wellevex.sdk.videoid.INTENT_LANGUAGE";
    public static final String RESULT = "eu.wellevex.sdk.videoid.RESULT";
    public static final String RESULT_ERROR_CODE = "eu.wellevex.sdk.videoid.RESULT_ERROR_CODE";
    public static final String RESULT_ERROR_MESSAGE = "eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE";
    /**
     * System property that, when set, replaces the endpoint of the Environment extra (for example a
     * local stand-in server); the token is kept.
     */
    public static final String ENDPOINT_PROPERTY = "eu.wellevex.endpoint";

    private static final int FADE_DURATION = 300;

    /**
     * environment, language and restClient are set by setIntentProperties and imageViewAux by
     * onCreate; this class never assigns videoService, and docucmentType stays -1.
     */
    protected Environment environment;
    protected int docucmentType = -1;
    protected VideoService videoService;
    protected ImageView imageViewAux;
    protected RestClient restClient;
    protected String language;

    private VideoIDBaseService videoIDService;
    private DefaultUIViewGroup uiView;
    private View fullVideoView;
    private ImageView highLightsView;
    private AudioPlayer audioPlayer;
    private MediaNotificationConfiguration notificationConfiguration;

    /**
     * Subclasses call this before super.onCreate, after setting their own fields.
     */
    @SuppressWarnings("deprecation")
    protected void setIntentProperties() {
        // The extras and the Environment inside them are always dereferenced, so the launching
        // intent must carry both or this method throws.
        Bundle extras = getIntent().getExtras();
        environment = (Environment) extras.getSerializable(INTENT_ENVIRONMENT);
        language = extras.getString(INTENT_LANGUAGE);
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            environment = new Environment(endpoint, environment.getAuthorizationToken());
        }
        // Built last, so its REST URL and token come from the possibly replaced Environment.
        restClient = new RestClient(environment.getRestURL(), environment.getAuthorizationToken(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById; the subclass's full and
        // picture-in-picture views from IVideoSurfaces are then added into their two containers.
        setContentView(R.layout.video_activity);
        fullVideoView = findViewById(R.id.fullscreen_video_view);
        ((ViewGroup) fullVideoView).addView(getFullVideo());
        ((ViewGroup) findViewById(R.id.pipVideoView)).addView(getPipVideo());
        imageViewAux = findViewById(R.id.imageViewAux);
        highLightsView = findViewById(R.id.highLightsView);
        uiView = findViewById(R.id.uiView);
        // The player and notification configuration exist before the service is obtained, since
        // service callbacks use them.
        audioPlayer = new AudioPlayer(this);
        notificationConfiguration = new MediaNotificationConfiguration(this);

        // onConfigurationLoaded, not onCreate, starts the connection.
        videoIDService = getVideoIDService();
        videoIDService.loadConfiguration(language);
    }

    /**
     * Called once, in onCreate, after every view has been found.
     */
    protected abstract VideoIDBaseService getVideoIDService();

    /**
     * The settings are loaded: the audio choice is applied and the connection starts.
     */
    public void onConfigurationLoaded(boolean audioEnabled) {
        // The player's flag is set first; when audio is on, the switch is checked before its
        // listener is attached, so this initial check does not call it, and later toggles switch
        // the player's audio.
        audioPlayer.setAudio(audioEnabled);
        if (audioEnabled) {
            uiView.getAudioSwitch().setChecked(true);
            uiView.getAudioSwitch().setOnCheckedChangeListener((button, checked) -> audioPlayer.setAudio(checked));
        } else {
            uiView.disableAudioButton();
        }
        videoIDService.startConnection();
    }

    @Override
    public void onStarting() {
    }

    @Override
    public void onStarted(Quad roi) {
        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> uiView.initRoi(roi));
    }

    @Override
    public void onAgentConnecting() {
        runOnUiThread(() -> uiView.showNotification(Messages.getNotificationMessage(Messages.NOTIFICATION_WAITING_AGENT),
                Notification.NotificationAction.INFO, null, 0));
    }

    @Override
    public void onAgentConnected() {
        runOnUiThread(() -> uiView.hideNotification());
    }

    /**
     * The phase is announced with a notification; the user's acknowledgement runs ack, which
     * resumes the video.
     */
    @Override
    public void onPhaseStarting(Phase phase, Runnable ack) {
        NotificationAcknowledge acknowledge = new NotificationAcknowledge() {
            @Override
            public void ack(String data) {
                ack.run();
            }
        };
        // A FEEDBACK notification, so it gets the full notification screen as in onNotification;
        // its text is the message under "Phase." plus the phase name, e.g. "Phase.BACK".
        Notification notification = new Notification(phase.name(), Notification.NotificationAction.FEEDBACK,
                Notification.NotificationType.TEXT, null, true, null,
                new Notification.Message(Messages.getNotificationMessage("Phase." + phase.name()), null, null, null,
                        getString(android.R.string.ok)),
                null, acknowledge);
        runOnUiThread(() -> showNotificationFragment(notification));
    }

    @Override
    public void onPhaseStarted(Phase phase) {
        runOnUiThread(() -> {
            // The region set by onStarted is shown for FRONT and BACK only; FACE does not show it.
            if (phase != Phase.FACE) {
                uiView.showRoi();
            }
        });
    }

    @Override
    public void onDetection(Phase phase, Quad quad) {
        runOnUiThread(() -> {
            // For FACE the quad is drawn, or cleared when null; for document phases only whether a
            // quad is present is passed on.
            if (phase == Phase.FACE) {
                if (quad != null) {
                    uiView.showFaceDetection(quad);
                } else {
                    uiView.hideFaceDetection();
                }
            } else {
                uiView.showDocumentDetection(quad != null);
            }
        });
    }

    /**
     * The tick is shown, then the action (which may be null) starts the next step.
     */
    @Override
    public void onPhaseFinished(Phase phase, Runnable action) {
        runOnUiThread(() -> {
            uiView.hideFaceDetection();
            uiView.hideRoi();
            uiView.showTick(() -> {
                if (action != null) {
                    action.run();
                }
            });
        });
    }

    public void onVideoSaving(int percent) {
        // For percent 40 the label reads the saving text followed by " 40%".
        runOnUiThread(() -> uiView.showNotification(Messages.getNotificationMessage(Messages.NOTIFICATION_SAVING) + " " + percent + "%",
                Notification.NotificationAction.INFO, null, 0));
    }

    /**
     * Notifications that need an answer or carry an image or video get the full notification
     * screen; the others a label that hides after the notification's ttl.
     */
    @Override
    public void onNotification(Notification notification) {
        runOnUiThread(() -> {
            if (notification.getAction() == Notification.NotificationAction.FEEDBACK
                    || notification.getAction() == Notification.NotificationAction.INPUT
                    || notification.getType() == Notification.NotificationType.IMAGE
                    || notification.getType() == Notification.NotificationType.VIDEO) {
                showNotificationFragment(notification);
            } else {
                // A missing message shows an empty label and a null ttl becomes 0; the label's
                // acknowledgement is the notification's own ack.
                uiView.showNotification(notification.getMessage() != null ? notification.getMessage().getText() : "",
                        notification.getAction(), notification::ack,
                        notification.getTtl() != null ? notification.getTtl() : 0);
            }
        });
    }

    private void showNotificationFragment(Notification notification) {
        MediaNotificationFragment fragment = MediaNotificationFragment.newInstance(notificationConfiguration, audioPlayer);
        fragment.setData(notification);
        fragment.setAudioEnabled(audioPlayer.isAudioEnabled());
        if (notification.getTtl() != null) {
            fragment.setTimeToShow(notification.getTtl());
        }
        // Each call adds a new fragment to the back stack, so onBackPressed pops it before
        // aborting; commitAllowingStateLoss lets the commit go through even after the state is
        // saved, though it may then be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.notificationContainer, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Each highlight is drawn as the closed polygon given by its line points, with its name at the
     * first point.
     */
    public void drawHighLights(List<HighLightModelView> highLights) {
        runOnUiThread(() -> {
            // Sized to the overlay view but at least 1 by 1, since createBitmap throws for a zero
            // width or height, as the view has before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(highLightsView.getWidth(), 1), Math.max(highLightsView.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(ContextCompat.getColor(this, R.color.colorCivitana));
            paint.setStrokeWidth(getResources().getDimension(R.dimen.linesWidth));
            paint.setTextSize(getResources().getDimension(R.dimen.notificationTextSize));
            for (HighLightModelView highLight : highLights) {
                // drawLines reads the array in groups of four, x0, y0, x1, y1 per segment, so a
                // closed triangle needs 12 values listing each edge's both ends.
                canvas.drawLines(highLight.getPoints(), paint);
                // The name needs at least an x and a y: it is drawn at points[0], points[1].
                if (highLight.getName() != null && highLight.getPoints().length > 1) {
                    canvas.drawText(highLight.getName(), highLight.getPoints()[0], highLight.getPoints()[1], paint);
                }
            }
            highLightsView.setImageBitmap(bitmap);
        });
    }

    public void clearHighLights() {
        runOnUiThread(() -> highLightsView.setImageDrawable(null));
    }

    public void fadeOutAnimation(Runnable onEnd) {
        // A null onEnd becomes an empty action; the fade animates fullVideoView's alpha from its
        // current value to 0.
        runOnUiThread(() -> fullVideoView.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(onEnd != null ? onEnd : () -> {
        }));
    }

    public void fadeInAnimation(Runnable onEnd) {
        runOnUiThread(() -> fullVideoView.animate().alpha(1f).setDuration(FADE_DURATION).withEndAction(onEnd != null ? onEnd : () -> {
        }));
    }

    @Override
    public void onCompleted(String videoId) {
        // For videoId "v1", RESULT holds the string {"videoId":"v1"}.
        JsonObject result = new JsonObject();
        result.addProperty("videoId", videoId);
        finishWithResult(RESULT_OK, new Intent().putExtra(RESULT, result.toString()));
    }

    @Override
    public void onError(String errorCode, String reason) {
        finishWithResult(RESULT_CANCELED, new Intent().putExtra(RESULT_ERROR_CODE, errorCode).putExtra(RESULT_ERROR_MESSAGE, reason));
    }

    public void onErrorReportedByBack(String errorCode, String message) {
        onError(errorCode, message);
    }

    /**
     * Back closes an open notification first; otherwise the user aborts the identification.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            onError(Messages.USER_ABORTED, Messages.getErrorMessage(Messages.USER_ABORTED));
        }
    }

    /**
     * Only the first result counts: the service is destroyed and the activity finishes.
     */
    private void finishWithResult(int resultCode, Intent data) {
        // The check runs on the UI thread after an earlier finish() has set isFinishing, so a
        // later call, such as an error after onCompleted, changes neither the result nor the
        // service.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            videoIDService.destroy();
            // setResult comes before finish so the caller receives this result.
            setResult(resultCode, data);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // The service is not destroyed here when the activity is recreated for a configuration
        // change such as rotation; the audio player is released in every case.
        if (!isChangingConfigurations()) {
            videoIDService.destroy();
        }
        audioPlayer.release();
        super.onDestroy();
    }
}
