/*
 * Shows one pushed notification as a fragment: title, message, an optional image or video,
 * optional audio, and optionally a free-text field or a fixed-length pin entry. The caller builds
 * it with newInstance, must call setData before the view is created, and may set audio and an
 * auto-dismiss delay. onCreateView styles the views from the configuration, picks the input mode,
 * loads the image or video, and only then plays the audio, scheduling a pop after timeToShow. The
 * fragment is dismissed by swipe, button, a completed pin or the timer, and the end of the exit
 * animation acknowledges the notification with whatever was typed.
 */
package eu.wellevex.sdklite.video.ui.fragment;

import static android.content.Context.INPUT_METHOD_SERVICE;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chaos.view.PinView;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.media.AudioPlayer;
import eu.wellevex.sdklite.video.ui.config.MediaNotificationConfiguration;
import eu.wellevex.sdklite.video.ui.listener.OnSwipeTouchListener;
import eu.wellevex.sdklite.video.ui.view.MKLoader;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.util.Objects;

public class MediaNotificationFragment extends Fragment {
	private static final String TAG = MediaNotificationFragment.class.getName();

	/**
	 * True for FEEDBACK and INPUT actions; such notifications get no swipe listener and are the
	 * only ones that can show the action button.
	 */
	private boolean feedbackRequired = false;
	private String title;
	private String message;
	private String action;
	private String imageURL;
	private String videoURL;
	private String audioURL;
	/**
	 * -1 after a left swipe, 1 after a right swipe, 0 otherwise; onCreateAnimation reads it to
	 * choose the exit slide, and onStart resets it.
	 */
	private int animationDirection = 0;
	private EditText inputText;
	private PinView pinView;
	private MediaNotificationConfiguration configuration;
	private boolean audioEnabled = true;
	private Notification notification;
	private AudioPlayer audioPlayer;
	private CompositeDisposable disposable;
	/**
	 * Runs the delayed auto-dismiss pop; it is created with the fragment, so it posts to the
	 * looper of the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Milliseconds to wait after media and audio finish before popping; 0 or less disables
	 * auto-dismiss.
	 */
	private long timeToShow = 0L;
	private VideoView videoView;
	MKLoader loader;

	public MediaNotificationFragment() {
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public void setTimeToShow(long time) {
		this.timeToShow = time;
	}

	/**
	 * Configuration and audio player go straight into fields, not into arguments, and onCreateView
	 * dereferences both without null checks.
	 */
	public static MediaNotificationFragment newInstance(MediaNotificationConfiguration configuration, AudioPlayer audioPlayer) {
		MediaNotificationFragment f = new MediaNotificationFragment();
		f.configuration = configuration;
		f.audioPlayer = audioPlayer;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.notification_uiview, container, false);
		if (!feedbackRequired) { //Only if we can swipe
			view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
				@Override
				public void onSwipeDown() {
				}

				@Override
				public void onSwipeLeft() {
					// Set before popping so that the exit animation created during the pop slides
					// left; the pop is skipped once the activity is gone or closing, and its
					// exceptions are swallowed.
					animationDirection = -1;
					if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
						try {
							Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStackImmediate();
						} catch (Exception e) {
							//NOOP
						}
					}
				}

				@Override
				public void onSwipeRight() {
					animationDirection = 1;
					if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
						try {
							Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStackImmediate();
						} catch (Exception e) {
							//Noop
						}
					}
				}

				@Override
				public void onSwipeUp() {
				}
			});
		}

		TextView titleView = view.findViewById(R.id.notificationTitleView);
		TextView textView = view.findViewById(R.id.notificationTextView);
		inputText = view.findViewById(R.id.notificationInputTextView);
		pinView = view.findViewById(R.id.pinView);
		loader = view.findViewById(R.id.notificationViewLoader);
		Button actionButton = view.findViewById(R.id.notificationCloseButton);
		LinearLayout linearLayout = view.findViewById(R.id.layout_view);

		// Pops asynchronously; the acknowledgement itself is sent when the exit animation ends.
		actionButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

		//Sets the background color based on whether or not image is provided.
		view.setBackgroundColor(imageURL != null ? configuration.getImageBackgroundColor() : configuration.getVideoBackgroundColor());

		//Styles
		actionButton.setBackground(ContextCompat.getDrawable(getContext(), configuration.getDrawableAcceptId()));
		// Sizes are passed as raw pixels, so the configuration must hold pixel values.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, configuration.getTitleTextSize());
		titleView.setTextColor(configuration.getTitleTextColor());
		if (configuration.getTitleTypeface() != null)
			titleView.setTypeface(configuration.getTitleTypeface());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, configuration.getMessageTextSize());
		textView.setTextColor(configuration.getMessageTextColor());
		if (configuration.getMessageTypeface() != null)
			textView.setTypeface(configuration.getMessageTypeface());
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, configuration.getButtonTextSize());
		actionButton.setTextColor(configuration.getButtonTextColor());
		if (configuration.getButtonTypeface() != null)
			actionButton.setTypeface(configuration.getButtonTypeface());


		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}

		pinView.setCursorColor(configuration.getCaptchaCursorColor());
		pinView.setTextColor(configuration.getCaptchaTextColor());
		pinView.setLineColor(configuration.getCaptchaLineColor());

		// Stays 0 for non-INPUT actions, so the action button rule below does not treat them as
		// pin entry.
		int inputLength = 0;
		if (notification.getAction() == Notification.NotificationAction.INPUT) {
			inputLength = notification.getInput() != null ? notification.getInput().getLength() : 0;
			// A missing input spec falls back to text with length 0, which selects the free-text
			// field.
			Notification.InputType type = notification.getInput() != null ? notification.getInput().getType() : Notification.InputType.STRING;
			if (type == Notification.InputType.STRING) {
				pinView.setInputType(InputType.TYPE_CLASS_TEXT);
				inputText.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				pinView.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			// Example: length 4 shows a four-cell pin view; length 0 or 8 shows the plain text
			// field instead.
			if ((inputLength == 0) || (inputLength > 6)) {
				//Free text input for unset or long lengths
				linearLayout.setGravity(Gravity.CENTER);
				pinView.setVisibility(View.GONE);
				inputText.setVisibility(View.VISIBLE);
				showSoftKeyboard(inputText);
			} else {
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				showSoftKeyboard(pinView);
				pinView.setItemCount(inputLength);
				pinView.setVisibility(View.VISIBLE);
				inputText.setVisibility(View.GONE);
				// Effectively final copy so the anonymous watcher can capture the length.
				int finalInputLenght = inputLength;
				pinView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Once the pin is full, for example 4 of 4 characters, the fragment pops
						// itself, and the resulting exit animation acks the pin.
						if (s.toString().length() == finalInputLenght) {
							Handler handler = new Handler();
							handler.postAtTime(() -> getActivity().getSupportFragmentManager().popBackStack(), 100);
						}
					}
				});

			}
		} else {
			inputText.setVisibility(View.GONE);
		}

		textView.setText(message);
		// The button shows only for feedback-required notifications that are not in pin mode.
		// Example: INPUT with length 8 shows it labelled with action; length 4 hides it because a
		// full pin dismisses on its own.
		if (!feedbackRequired || (inputLength != 0 && inputLength <= 6)) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setText(action);
			actionButton.setVisibility(View.VISIBLE);
		}

		// Audio starts only after the image or video step completes. loadResource also completes
		// on media failure, so a broken image or video does not hold back the audio. The
		// subscription is kept in disposable so onDestroy can cancel it.
		disposable.add(loadResource(view).concatWith(audioPlayer.play(audioURL, null))
				.subscribeWith(new DisposableCompletableObserver() {
					@Override
					public void onComplete() {
						// Success and error schedule the same delayed pop, so failed audio still
						// lets the notification auto-dismiss; with timeToShow 0 it stays until the
						// user dismisses it.
						if (timeToShow > 0) {
							handler.postDelayed(() -> {
								if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
									try {
										Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStackImmediate();
									} catch (Exception e) {
										//NOOP
									}
								}
							}, timeToShow);
						}
					}

					@Override
					public void onError(Throwable e) {
						if (timeToShow > 0) {
							handler.postDelayed(() -> {
								if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
									try {
										Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStackImmediate();
									} catch (Exception ex) {
										//NOOP
									}
								}
							}, timeToShow);
						}
					}
				}));

		return view;
	}

	/**
	 * Wraps media loading as a Completable that completes once the image has loaded or failed,
	 * once the video is prepared or failed, or at once when neither URL is set. An image URL wins
	 * over a video URL, and the emitter's onError is never called.
	 */
	private Completable loadResource(View view) {
		return Completable.create(emitter -> {
			if (imageURL != null) {
				ImageView imageResource = view.findViewById(R.id.notificationImageView);
				imageResource.setVisibility(View.VISIBLE); //In order to show the broken image
				// Returning false from both listener methods lets Glide still put the loaded
				// drawable or the error drawable into the view.
				Glide.with(getContext())
						.load(imageURL)
						.apply(new RequestOptions()
								.error(R.drawable.ic_broken_image_black_24dp)
								.fitCenter())
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								loader.setVisibility(View.INVISIBLE);
								emitter.onComplete();
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								loader.setVisibility(View.INVISIBLE);
								emitter.onComplete();
								return false;
							}
						})
						.into(imageResource);
			} else if (videoURL != null) {
				videoView = view.findViewById(R.id.notificationVideoView);
				videoView.setZOrderMediaOverlay(true);
				videoView.setBackgroundColor(configuration.getVideoBackgroundColor());
				// For a valid URL, prepareVideo replaces these two listeners with its own, which
				// complete the emitter through the callbacks passed below.
				videoView.setOnPreparedListener(mediaPlayer -> emitter.onComplete());
				videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
					emitter.onComplete();
					return false;
				});
				View scannerView = view.findViewById(R.id.notificationVideoView);
				scannerView.setVisibility(View.VISIBLE);
				// On success the loader is hidden, the placeholder background is cleared and
				// playback starts before the emitter completes; on failure the emitter completes
				// without starting the video.
				prepareVideo(videoURL,
						() -> {
							loader.setVisibility(View.INVISIBLE);
							videoView.setBackgroundColor(Color.TRANSPARENT);
							videoView.start();
							emitter.onComplete();
						},
						emitter::onComplete);

			} else {
				emitter.onComplete();
			}
		});
	}

	/**
	 * Posted to the view's queue so focus and the keyboard request run after the view has been
	 * added to the window.
	 */
	private void showSoftKeyboard(View view) {
		view.post(() -> {
			view.requestFocusFromTouch();
			InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
			lManager.showSoftInput(view, 0);
		});
	}

	/**
	 * Relies on the view's window token, so it must run while the view is still attached; the exit
	 * animation's end calls it.
	 */
	private void hideKeyboardFrom(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Clears earlier input and resets the swipe direction on each start, so a returning fragment
	 * does not carry a stale pin or exit slide.
	 */
	@Override
	public void onStart() {
		super.onStart();
		inputText.getText().clear();
		pinView.getText().clear();
		animationDirection = 0;
	}

	/**
	 * Cancels the media-then-audio chain so its observer callbacks no longer run after
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		if (!disposable.isDisposed()) {
			disposable.dispose();
		}
		super.onDestroy();
	}

	/**
	 * A missing message yields empty text and action and no media URLs. This must run before the
	 * view is created, because onCreateView reads notification and these fields directly.
	 */
	public void setData(Notification notification) {
		this.notification = notification;
		this.title = notification.getTitle();
		this.message = notification.getMessage() != null ? notification.getMessage().getText() : "";
		this.action = notification.getMessage() != null ? notification.getMessage().getAction() : "";
		this.imageURL = notification.getMessage() != null ? notification.getMessage().getImage() : null;
		this.videoURL = notification.getMessage() != null ? notification.getMessage().getVideo() : null;
		this.audioURL = notification.getMessage() != null ? notification.getMessage().getAudio() : null;
		this.feedbackRequired = notification.getAction() == Notification.NotificationAction.FEEDBACK || notification.getAction() == Notification.NotificationAction.INPUT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreateView adds to it and onDestroy disposes it.
		disposable = new CompositeDisposable();
	}

	//Slides out in the swipe direction and acknowledges the notification on exit
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		// Exits not caused by a swipe (button, full pin, timer) fall through to the transaction's
		// own nextAnim.
		if (!enter && animationDirection == -1) {
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		} else if (!enter && animationDirection == 1) {
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		} else {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if (enter) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} else {
			// The exit listener hides the video at the start, since a media-overlay VideoView
			// would not move with the sliding animation, and acks at the end.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (videoView != null)
						videoView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Runs for every exit, whatever caused it, so swipes and the timer also ack.
					// The text-or-pin choice repeats the rule from onCreateView: a missing input,
					// length 0 or length above 6 means the text field holds the answer.
					if (notification.getAction() == Notification.NotificationAction.INPUT) {
						if ((notification.getInput() == null) || (notification.getInput().getLength() == 0) || (notification.getInput().getLength() > 6)) {
							notification.ack(inputText.getText().toString());
							hideKeyboardFrom(inputText);
						} else {
							notification.ack(pinView.getText().toString());
							hideKeyboardFrom(pinView);
						}
					} else {
						// Non-INPUT notifications are acknowledged without a value.
						notification.ack();
					}

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		return animation;
	}


	/**
	 * Validates the URL and installs both listeners before setVideoURI, so preparation and errors
	 * reach them.
	 */
	private void prepareVideo(String url,
							  @Nullable Runnable preparedCallback, @Nullable Runnable errorCallback) {
		boolean urlValid = URLUtil.isValidUrl(url);
		if (urlValid) {
			videoView.setOnPreparedListener(mediaPlayer -> {
				// Video sound follows audioEnabled, full or muted, and playback loops until the
				// view goes away.
				float level = audioEnabled ? 1f : 0f;
				mediaPlayer.setVolume(level, level);
				mediaPlayer.setLooping(true);
				if (preparedCallback != null) {
					preparedCallback.run();
				}
			});
			videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
				Log.e(TAG, "Video player could not play file: " + what + ", " + extra);
				if (errorCallback != null) {
					errorCallback.run();
				}
				// Returning true when a callback exists tells VideoView that this code has handled
				// the error.
				return errorCallback != null;
			});
			videoView.setVideoURI(Uri.parse(url));
		} else {
			// An invalid URL is logged and reported as an error; the video is never started and the
			// loader stays visible.
			Log.e(TAG, "playVideo. URL not valid: " + url);
			if (errorCallback != null) {
				errorCallback.run();
			}
		}
	}

}
