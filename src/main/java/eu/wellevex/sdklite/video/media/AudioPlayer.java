/*
 * Plays audio from a URL through one reusable MediaPlayer routed as a voice call with the
 * speakerphone on. The constructor saves the current audio mode and speakerphone state before
 * switching them, and release() restores them, so release must be called once playback is done.
 * play() wraps each request in a Completable and uses the audioReady flag to let only one request
 * start at a time. An already loaded URL is replayed from the start instead of being prepared
 * again. setAudio mutes or unmutes by volume, and play skips every request while muted.
 */
package eu.wellevex.sdklite.video.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import io.reactivex.Completable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getName();
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange ->
            Log.d(TAG, "Audio focus change: " + focusChange);

    private boolean audioEnabled = true;
    /**
     * True when no preparation is in flight. play claims it with compareAndSet, and the prepared
     * and error listeners or the failure paths give it back.
     */
    private AtomicBoolean audioReady = new AtomicBoolean(true);
    /**
     * URL last handed to the player. It is set only after prepareAsync is issued, so a URL that
     * failed in setDataSource is prepared again next time.
     */
    private String lastAudio = "";
    private MediaPlayer audioPlayer;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;

    public AudioPlayer(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (!savedIsSpeakerPhoneOn) {
            audioManager.setSpeakerphoneOn(true);
        }

        audioPlayer = new MediaPlayer();
        audioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        audioPlayer.setOnPreparedListener(mp -> {
            this.audioReady.set(true);
            mp.start();
        });
        audioPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Audio player could not play file: " + what + ", " + extra);
            this.audioReady.set(true);
            return false;
        });
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public Completable play(String audioUrl, Runnable onCompletion) {
        return Completable.create(emitter -> {
            if (audioUrl == null) {
                emitter.onComplete();
                return;
            }

            if (audioEnabled && audioReady.compareAndSet(true, false)) {
                int requestAudioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                // Without transient focus nothing plays, so the flag is released and the
                // Completable simply completes.
                if (requestAudioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioReady.set(true);
                    emitter.onComplete();
                    return;
                }

                // The completion listener is only replaced when a callback is given, so a null
                // callback leaves any earlier listener, and its focus release, in place.
                if (onCompletion != null) {
                    audioPlayer.setOnCompletionListener(mp -> {
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                        onCompletion.run();
                    });
                }

                try {
                    if (!this.lastAudio.equals(audioUrl)) {
                        this.audioPlayer.reset();
                        this.audioPlayer.setDataSource(audioUrl);
                        this.audioPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                            // For a new URL the Completable completes once buffering reaches 100
                            // percent or on error, not when playback starts.
                            if (percent == 100) {
                                emitter.onComplete();
                            }
                        });
                        this.audioPlayer.setOnErrorListener((mp, what, extra) -> {
                            this.audioReady.set(true);
                            emitter.onComplete();
                            return false;
                        });
                        this.audioPlayer.prepareAsync();
                        this.lastAudio = audioUrl;
                    } else {
                        this.audioPlayer.seekTo(0);
                        this.audioReady.set(true);
                        this.audioPlayer.start();

                        emitter.onComplete();
                    }
                } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                    this.audioReady.set(true);
                    emitter.onComplete();
                }
            } else {
                emitter.onComplete();
            }
        });
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean setAudio(boolean audioEnabled) {
        float volume = audioEnabled ? 1 : 0;

        try {
            this.audioPlayer.setVolume(volume, volume);
            // The enabled flag changes only if setVolume succeeds; a failure returns false and
            // keeps the old state.
            this.audioEnabled = audioEnabled;
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public void release() {
        this.audioPlayer.release();

        if (!savedIsSpeakerPhoneOn) {
            audioManager.setSpeakerphoneOn(false);
        }

        audioManager.setMode(savedAudioMode);
    }
}
