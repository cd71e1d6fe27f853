/*
 * Runs one server-guided video identification session on Android. It loads SDK settings over REST,
 * fetches the document type and opens a STOMP web socket, then reacts to server protocol events to
 * start streaming, run the scan phases, drive the flash and report results to the hosting
 * activity. Each event is posted to a dedicated handler thread and handled there one at a time,
 * which advances currentPhase through an ordered phase list. Streaming runs either adhoc, where a
 * Consumer thread drains framesQueue over the socket, or through a subclass-supplied manager using
 * WebRTC. The expected call order is loadConfiguration, then startConnection, then server events;
 * destroy tears down the threads, the socket and the subscriptions.
 */
package eu.wellevex.sdklite.video.service;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.DecodeHintType;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.camera.CameraHelper;
import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdklite.video.contract.api.stomp.VideoEventType;
import eu.wellevex.sdklite.video.contract.control.Messages;
import eu.wellevex.sdklite.video.contract.control.Phase;
import eu.wellevex.sdklite.video.contract.dto.domain.Fitness;
import eu.wellevex.sdklite.video.contract.dto.domain.IDType;
import eu.wellevex.sdklite.video.contract.dto.domain.Protocol;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.DetectionEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.FlashOn;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLights;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoConnected;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoIDStarted;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.Ack;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.VideoStart;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Control;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Data;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Request;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Response;
import eu.wellevex.sdklite.video.control.Consumer;
import eu.wellevex.sdklite.video.control.Frame;
import eu.wellevex.sdklite.video.device.DeviceInfo;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.IFlash;
import eu.wellevex.sdklite.video.domain.IPreviewImageListener;
import eu.wellevex.sdklite.video.domain.frame.IScanFrameManager;
import eu.wellevex.sdklite.video.domain.model.ReportError;
import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming;
import eu.wellevex.sdklite.video.exception.CameraRequerimentsException;
import eu.wellevex.sdklite.video.kotlin_utils.LogKt;
import eu.wellevex.sdklite.video.kotlin_utils.UtilKt;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.lite.IVideoSurfaces;
import eu.wellevex.sdklite.video.model.PictureBitmapMapper;
import eu.wellevex.sdklite.video.model.PreviewBitmapMapper;
import eu.wellevex.sdklite.video.model.StreamPackageMapper;
import eu.wellevex.sdklite.video.network.NetworkInfo;
import eu.wellevex.sdklite.video.network.RestClient;
import eu.wellevex.sdklite.video.network.WebSocketClient;
import eu.wellevex.sdklite.video.service.mapper.HighLightsMapper;
import eu.wellevex.sdklite.video.service.mapper.PhaseMapper;
import eu.wellevex.sdklite.video.simulatemodules.ExtractAreaImp;
import eu.wellevex.sdklite.video.simulatemodules.ScaleScanFrameImp;
import eu.wellevex.sdklite.video.simulatemodules.audio.AudioSourceImp;
import eu.wellevex.sdklite.video.simulatemodules.decoder.BarcodeDecoderImp;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PictureBinaryBitmapMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PictureResultMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PreviewBinaryBitmapMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PreviewResultMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.ReaderMapper;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.ScanFrameManagerImp;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.ScanFrameRequestManagerImp;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper.BarcodeFeatureMapper;
import eu.wellevex.sdklite.video.simulatemodules.streaming.PipeStreamingImp;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;
import eu.wellevex.sdklite.video.ui.logic.CoordinatesTranslator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ua.naiksoftware.stomp.dto.StompHeader;

/**
 * Subclasses supply the camera, the streaming manager, the output width, and whether adhoc
 * streaming and video conferencing are supported; the session logic itself lives here.
 */
public abstract class VideoIDBaseService {

	private final static String TAG = VideoIDBaseService.class.getName();
	private final static String ENVIRONMENT = "ANDROID";
	/**
	 * Seconds allowed for the SDK settings request before it fails into the connection-lost error
	 * path.
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT = 3;

	/**
	 * Frames waiting for the adhoc Consumer thread; the queue is created empty and is only drained
	 * when adhoc streaming is active.
	 */
	protected final BlockingQueue<Frame> framesQueue;
	private final Environment environment;
	private final VideoBaseActivity activity;
	private final RestClient restClient;
	protected final WebSocketClient wsClient;

	/**
	 * Sends binary packages to the "/media.stream" destination with an octet-stream content type,
	 * over the same STOMP client as the control traffic.
	 */
	private IPipeStreaming pipeStreaming;

	protected CameraHelper.CameraData currentCamera;
	/**
	 * Starts true. loadConfiguration may overwrite it from server settings (except for SMILE_ID),
	 * and an attended VideoConnected event forces it to false.
	 */
	protected boolean streamingAdhoc = true;

	private List<Phase> phases;
	/**
	 * Index into phases of the phase in progress; onScanned increments it once per handled scan,
	 * so after the last phase it equals phases.size().
	 */
	private int currentPhase = 0;
	/**
	 * True from a Scanning event until the next handled Scanned event; onDetection ignores events
	 * while this is false.
	 */
	private boolean isProcessing = false;
	private IDType idType;
	protected IFlash flashService;
	/**
	 * Holds only the repeating blink subscription, so a new blink or a flash-off can cancel it;
	 * steady on/off subscriptions go into disposable instead.
	 */
	private Disposable disposableFlash;
	protected List<IceServerInfo> iceServerInfos;
	protected ICamera cameraService;
	private Size screenSize;
	private Quad roi;
	private IVideoManager streamingManager;

	private String language;

	private final CompositeDisposable compositeDisposable = new CompositeDisposable();

	/**
	 * Every protocol event is posted to this handler, so event handling is serialized on its own
	 * thread.
	 */
	private final Handler eventsHandler;
	private final HandlerThread eventsHandlerThread = new HandlerThread("eventsHandlerThread");
	/**
	 * Volatile because destroy may run on a different thread from the event handler that reads it.
	 */
	private volatile boolean destroyed = false;
	private final VideoService serviceType;
	private Consumer consumer;
	private Thread consumerThread;
	/**
	 * Scan frame width chosen in initCamera, never below VIDEO_OUTPUT_WIDTH; here it is only used
	 * in log output.
	 */
	private int scanFrame = 0;
	private IScanFrameManager scanFrameManager;
	/**
	 * Collects flash on/off subscriptions, kept apart from compositeDisposable, which holds the
	 * REST calls; destroy disposes both.
	 */
	private final CompositeDisposable disposable = new CompositeDisposable();
	private final static int VIDEO_OUTPUT_WIDTH = 640;
	/**
	 * Sequence for control message ids; getControlId pre-increments, so the first id issued is 1.
	 */
	private AtomicInteger controId =  new AtomicInteger(0);
	protected boolean attended;
	/**
	 * Counts the Scanned events acted on; it is capped at phases.size(), so further Scanned events
	 * after the last phase are ignored.
	 */
	private int onScanned = 0;
	private HighLightsMapper highLightsMapper;
	private int docType;
	private ImageView imageView;
	/**
	 * ZXing decode hints shared by all instances: TRY_HARDER trades speed for accuracy, and
	 * CHARACTER_SET sets how byte-mode content is read.
	 */
	private static final Map<DecodeHintType, Object> hintsMap = new HashMap<DecodeHintType, Object>() {{
		put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
	}};

	/**
	 * Builds the socket client and the binary pipe on it, sets the STOMP destination prefix for
	 * the service type and starts the event thread; nothing connects until initCamera opens the
	 * socket.
	 */
	public VideoIDBaseService(VideoBaseActivity activity,
							  Environment environment,
							  int docType,
							  VideoService service,
							  ImageView imageView,
							  RestClient restClient) {
		this.environment = environment;
		this.activity = activity;
		this.docType = docType;
		this.serviceType = service;
		this.imageView = imageView;
		this.framesQueue = new LinkedBlockingQueue<>();
		// The socket client gets this service as its callback target, so onVideoEvent and
		// onWebsocketDisconnected can be called from the client's threads.
		this.wsClient = new WebSocketClient(environment.getWebSocketURL(), VideoIDBaseService.this);
		this.restClient = restClient;
		this.pipeStreaming = new PipeStreamingImp(wsClient.getClient(), new StompHeader("content-type", "application/octet-stream"),
				new StompHeader("destination", "/media.stream"),
				new StreamPackageMapper(),
				true);

		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		AudioSourceImp audioSource = new AudioSourceImp(activity, MediaRecorder.AudioSource.DEFAULT,
				profile.audioBitRate, profile.audioChannels, profile.audioSampleRate, MediaRecorder.AudioEncoder.AMR_WB,
				MediaRecorder.OutputFormat.AMR_WB, 300L, TimeUnit.MILLISECONDS);
		// Destination paths depend on the service type, so this must run before anything is sent
		// through VideoDestination.
		VideoDestination.updatePrefix(serviceType);

		// HandlerThread.getLooper returns null if the thread has not been started, so start must
		// come before the Handler is created.
		eventsHandlerThread.start();
		eventsHandler = new Handler(eventsHandlerThread.getLooper());
	}

	/**
	 * Called in startStreamingManager after the camera side is chosen; getOutputVideoSize and
	 * getPreviewImageListener both read the camera it returns.
	 */
	public abstract ICamera buildCamera();

	public abstract boolean isStreamingAdhoc();

	public abstract IVideoManager getStreamingManager();

	/**
	 * Width in pixels that the output video is scaled to; getOutputVideoSize derives the height
	 * from the preview aspect ratio.
	 */
	public abstract int getOutputVideoWidth();

	public abstract boolean supportVideoConference();

	/**
	 * Fetches the SDK settings once and handles the result on the main thread. On success it
	 * stores the language, picks that language's messages (English when the language is null) and
	 * tells the activity whether audio is enabled. Audio defaults to on when the audio setting or
	 * its flag is missing. Any failure, including the timeout, is reported to the activity as a
	 * connection-lost error.
	 */
	public void loadConfiguration(final String language) {

		compositeDisposable.add(restClient.getEidApi()
				.getSdkSettings()
				.timeout(DEFAULT_REQUEST_TIMEOUT, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(sdkSettings -> {

							// SMILE_ID keeps the default adhoc mode; every other service follows
							// the server's forceAdhoc flag.
							if (serviceType != VideoService.SMILE_ID) {
								streamingAdhoc = sdkSettings.forceAdhoc;
							}
							this.language = language;
							Messages.MESSAGES = sdkSettings.getMessages().get(this.language != null ? this.language : "en");
							final boolean audioEnabled = sdkSettings.getAudio() == null || sdkSettings.getAudio().getEnabled() == null ? true : sdkSettings.getAudio().getEnabled();
							activity.onConfigurationLoaded(audioEnabled);
						},
						throwable -> {
							activity.onError(ReportError.API_CALL_ERROR.getError(), Messages.getErrorMessage("Connection.Lost"));
						}));
	}

	/**
	 * For SMILE_ID there is no document, so the camera starts directly and the phase list is just
	 * FACE. For other services the document type for docType is fetched first. On success the
	 * camera and socket start and the phases are built from that type, on a computation thread. On
	 * failure the activity gets a connection-lost error.
	 */
	public void startConnection() {
		if (serviceType != VideoService.SMILE_ID) {
			compositeDisposable.add(restClient.getEidApi()
					.getVideoIDType(docType)
					.subscribeOn(Schedulers.io())
					.observeOn(Schedulers.computation())
					.subscribe(documentType -> {

								idType = documentType;

								initCamera();
								setPhases(idType, serviceType);
							},
							throwable -> {
								activity.onError(ReportError.API_CALL_ERROR.getError(), Messages.getErrorMessage("Connection.Lost"));
							}));
		} else {
			initCamera();
			setPhases(null, serviceType);
		}
	}

	/**
	 * Picks the scan frame width from the document type, falls back to 640 when there is none, and
	 * raises any smaller value to 640. For example, scanWidth 1280 stays 1280 and scanWidth 480
	 * becomes 640. The web socket is opened with the authorization token only if CameraHelper.init
	 * accepts the width and the landscape screen size. Otherwise the activity gets a
	 * camera-requirements error and no connection is made.
	 */
	private void initCamera() {
		int frameW = idType != null && idType.getScanWidth() != null ? idType.getScanWidth() : VIDEO_OUTPUT_WIDTH;
		if (idType != null) {
			LogKt.debugLog("SCAN  FRAME  IDTYPE  : " + idType.getScanWidth());
		}
		if (frameW < VIDEO_OUTPUT_WIDTH) {
			frameW = VIDEO_OUTPUT_WIDTH;
		}
		scanFrame = frameW;
		LogKt.debugLog("SCAN  FRAME  WIDTH   : " + frameW);
		LogKt.debugLog("VIDEO OUTPUT WIDHT   : " + VIDEO_OUTPUT_WIDTH);
		screenSize = getScreenSize();
		try {
			CameraHelper.init(activity, frameW, screenSize);
			wsClient.createWebSocketConnection(environment.getAuthorizationToken(), "1.1", serviceType);
		} catch (CameraRequerimentsException e) {
			activity.onError(ReportError.CAMERA_REQUIREMENTS_NOT_SATISFIED.getError(), Messages.getErrorMessage("Camera.InvalidRequeriments"));
		}
	}

	/**
	 * Runs after VideoConnected in adhoc mode, or after IceServers otherwise. In adhoc mode it
	 * starts a Consumer thread that reads framesQueue. It then chooses the camera side and
	 * orientation, builds the camera through the subclass, wires the scan-frame pipeline (scaling,
	 * area extraction, barcode decoding) to the socket and sends the start request. buildCamera
	 * must run before getPreviewImageListener and getOutputVideoSize, which read cameraService.
	 */
	private void startStreamingManager(List<IceServerInfo> iceServerInfos) {

		consumer = isStreamingAdhoc() ? new Consumer(wsClient, framesQueue, this, pipeStreaming, false) : null;
		consumerThread = isStreamingAdhoc() ? new Thread(consumer) : null;
		if (consumerThread != null) {
			consumerThread.start();
		}
		currentCamera = CameraHelper.getCameraData(setOrientation());
		this.iceServerInfos = iceServerInfos;
		cameraService = buildCamera();
		ScanFrameRequestManagerImp scanFrameRequestManager = new ScanFrameRequestManagerImp(
				cameraService,getPreviewImageListener(),getOutputVideoSize(),
				new ScaleScanFrameImp(new PictureBitmapMapper(),new PreviewBitmapMapper()),
				new ExtractAreaImp(),
				new BarcodeDecoderImp(hintsMap,
						new ReaderMapper(),
						new PictureResultMapper(0.17f),
						new PreviewResultMapper(0.17f),
						new PictureBinaryBitmapMapper(),
						new PreviewBinaryBitmapMapper()),
				TimeUnit.MILLISECONDS,isStreamingAdhoc(),activity.findViewById(R.id.imageViewAux));
		scanFrameManager = new ScanFrameManagerImp(scanFrameRequestManager,wsClient, new BarcodeFeatureMapper(), new PhaseMapper());
		// streamingManager is assigned before startVideo, so events answering the start request
		// are not dropped by the null check in onVideoEvent.
		streamingManager = getStreamingManager();
		startVideo();

		// In adhoc mode one UI-thread task sets the full-screen video view to GONE and then to
		// VISIBLE, so it ends up visible.
		if (isStreamingAdhoc()) {
			activity.runOnUiThread(() -> {
				activity.findViewById(R.id.fullscreen_video_view).setVisibility(View.GONE);
				activity.findViewById(R.id.fullscreen_video_view).setVisibility(View.VISIBLE);
			});
		}
	}

	/**
	 * Builds the ordered phase list. SMILE_ID gets only FACE. For other services a missing type
	 * defaults to IdCard, ids 191 and 210 are set to Passport, passports and visas get FRONT, and
	 * every other type gets FRONT then BACK. FACE is then appended unless the service is
	 * VIDEO_SCAN. For example, an IdCard under any other service gives FRONT, BACK, FACE, and a
	 * Passport under VIDEO_SCAN gives just FRONT.
	 */
	private void setPhases(IDType idType, VideoService service) {
		phases = new ArrayList<>();
		if (service != VideoService.SMILE_ID) {
			if (idType == null) {
				// The parameter shadows the field, so this default only shapes the phase list; the
				// field idType stays null.
				idType = new IDType();
			}
			if (idType.getType() == null) {
				idType.setType(IDType.DocumentType.IdCard);
			}
			if (idType.getId() == 191 || idType.getId() == 210) {
				idType.setType(IDType.DocumentType.Passport);
			}
			switch (idType.getType()) {
				case Visa:
				case Passport:
				{
					phases.add(Phase.FRONT);
				}
				break;
				default:
				{
					phases.add(Phase.FRONT);
					phases.add(Phase.BACK);
				}
				break;
			}
			// video scan has no face phase
			if (service != VideoService.VIDEO_SCAN) {
				phases.add(Phase.FACE);
			}
		} else {
			phases.add(Phase.FACE);
		}
	}

	private Phase getPhase(int i) {
		return phases.get(i);
	}

	/**
	 * currentPhase must be a valid index here: after the last scan it equals phases.size(), and
	 * this call would throw IndexOutOfBoundsException.
	 */
	public Phase getPhase() {
		return phases.get(currentPhase);
	}

	/**
	 * Unattended document services use the back camera in landscape; attended sessions and
	 * SMILE_ID use the front camera in portrait. The orientation is applied to the activity, and
	 * the side is returned for CameraHelper.getCameraData.
	 */
	private CameraHelper.Side setOrientation() {
		int orientation;
		CameraHelper.Side side;
		if (!attended && serviceType != VideoService.SMILE_ID) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			side = CameraHelper.Side.BACK;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			side = CameraHelper.Side.FRONT;
		}
		activity.setRequestedOrientation(orientation);
		return side;
	}

	/**
	 * Fades out, applies the orientation, hides the video view and asks the streaming manager to
	 * switch camera. In the switch callback it shows the view again, runs the optional action and
	 * fades back in. In adhoc mode the callback touches the view and runs the action directly;
	 * otherwise both are posted to the UI thread.
	 */
	private void switchCameraAndOrientation(int orientation, final Runnable action) {
		activity.fadeOutAnimation(() -> {
			activity.setRequestedOrientation(orientation);
			activity.runOnUiThread(() -> activity.findViewById(R.id.fullscreen_video_view).setVisibility(View.GONE));
			streamingManager.switchCamera(() -> {
				if (isStreamingAdhoc()) {
					activity.findViewById(R.id.fullscreen_video_view).setVisibility(View.VISIBLE);
					if (action != null) {
						action.run();
					}
				} else {
					activity.runOnUiThread(() -> {
						activity.findViewById(R.id.fullscreen_video_view).setVisibility(View.VISIBLE);
						if (action != null) {
							action.run();
						}
					});
				}
				activity.fadeInAnimation(null);
			});
		});
	}

	/**
	 * Posts each event to the events thread, so events run one at a time in arrival order. Until
	 * the streaming manager exists, only VideoConnected, VideoFailed and IceServers get through,
	 * and after destroy every event is dropped. The event name is mapped to a VideoEventType, and
	 * the payload is cast to the type that event carries.
	 */
	public void onVideoEvent(ProtocolEvent protocolEvent) {
		eventsHandler.post(() -> {
			final String event = protocolEvent.getName();
			Log.d(TAG, "onVideoEvent: " + event);
			final VideoEventType videoEventType = VideoEventType.getValue(event);
			if ((streamingManager == null && videoEventType != VideoEventType.VideoConnected && videoEventType != VideoEventType.VideoFailed && videoEventType != VideoEventType.IceServers) || destroyed) {
				Log.w(TAG, "Not initialized or already destroyed");
				return;
			}
			switch (videoEventType) {
				case RectDetectionAttempted:
				case FaceDetectionAttempted: {
					onDetection((DetectionEvent) protocolEvent.getData());
				}
				break;
				case VideoConnected: {
					// An attended session needs conference support: it switches off adhoc
					// streaming, and a subclass without that support throws on the events thread.
					attended = ((VideoConnected) protocolEvent.getData()).getProcess() == eu.wellevex.sdklite.video.contract.dto.domain.Process.Attended;
					if (attended) {
						if (supportVideoConference()) {
							streamingAdhoc = false;
						} else {
							throw new IllegalStateException("SDK Lite not supported ConferenceID");
						}
					}
					// Adhoc streaming starts at once, or after 1.5 s on one device model. That
					// Handler is created on the events thread, so the delayed start also runs
					// there. Non-adhoc sessions ask the server for ICE servers and wait for
					// IceServers.
					if (isStreamingAdhoc()) {
						if (Build.MODEL.contains("Mi 9T")) {
							new Handler().postDelayed(() -> startStreamingManager(null), 1500);
						} else {
							startStreamingManager(null);
						}
					} else {
						wsClient.send(VideoDestination.ICE_SERVERS, new Object());
					}
				}
				break;
				case IceServers: {
					startStreamingManager((List<IceServerInfo>) protocolEvent.getData());
				}
				break;
				case VideoScanStarted:
				case VideoIDStarted:
				case SmileIDStarted: {
					// Translates the server's region of interest from output-video coordinates to
					// screen coordinates in landscape mode; notifyVideoStarted later hands it to
					// the activity.
					roi = CoordinatesTranslator.resizeQuad(((VideoIDStarted) protocolEvent.getData()).getRoi(),
							screenSize,
							getOutputVideoSize(),
							CoordinatesTranslator.TranslationMode.LANDSCAPE);
					// Adhoc capture starts now and the first phase is announced at once; WebRTC
					// starts the call and waits for RTCConnectionEstablished to do the same.
					if (isStreamingAdhoc()) {
						streamingManager.setCaptureRunning(true);
						notifyVideoStarted();
					} else {
						streamingManager.startCall();
					}
				}
				break;
				case VideoScanCompleted:
				case VideoIDCompleted:
				case SmileIDCompleted: {
					activity.onCompleted(((CompletedEvent) protocolEvent.getData()).getVideoId());
				}
				break;
				case VideoFailed: {
					ErrorEvent error = (ErrorEvent) protocolEvent.getData();
					activity.onErrorReportedByBack(error.getError().getError(), error.getNotification().getMessage().getText());
				}
				break;
				case IceCandidateFound: {
					streamingManager.onRemoteIceCandidate((IceCandidate) protocolEvent.getData());
				}
				break;
				case SdpAnswerGenerated: {
					streamingManager.onRemoteDescription((String) protocolEvent.getData());
				}
				break;
				case RTCConnectionEstablished: {
					notifyVideoStarted();
				}
				break;
				case Scanning: {
					// Attended sessions start in portrait, so the first scan switches camera and
					// turns to landscape.
					if (attended && currentPhase == 0) {
						switchCameraAndOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, null);
					}
					activity.onPhaseStarted(getPhase(currentPhase));
					// Marks the scan as running, so detection events are shown and, in adhoc mode,
					// the consumer processes frames.
					if (isStreamingAdhoc()) {
						consumer.setProcessing(true);
					}
					isProcessing = true;
					break;
				}
				case Scanned: {
					// Stops counting at phases.size(), so onScanned runs at most once per phase.
					if(onScanned < phases.size()) {
						onScanned++;
						onScanned();
					}
					break;
				}
				case Notification: {
					onNotification(protocolEvent);
				}
				break;
				case FlashOn: {
					final FlashOn dataFlash = (FlashOn) protocolEvent.getData();
					// The event id is carried into the Request of the Control acknowledgement.
					int value = protocolEvent.getId();
					// Mode "Blinking" alternates on and off with the given millisecond delays; any
					// other mode turns the flash on steadily.
					if (dataFlash.getMode().equals("Blinking")) {
						turnOnBlinking(dataFlash.getBlinking().getOn(),dataFlash.getBlinking().getOff(),value);
					} else {
						turnOnFlash(value);
					}
					}
				break;
				case FlashOff: {
					turnOffFlash(protocolEvent.getId());
				}
				break;
				case HighlightShow: {
					final HighLights dataHL = (HighLights) protocolEvent.getData();
					// highLightsMapper, built in startVideo, scales the highlight coordinates from
					// output video to screen.
					activity.drawHighLights(highLightsMapper.map(UtilKt.valueMapToList(dataHL.getHighlights())));
				}
				break;
				case HighlightClear: {
					activity.clearHighLights();
				}
				break;
				case ScanFrameRequested: {
					final ScanFrameRequested dataFrame = (ScanFrameRequested) protocolEvent.getData();
					// Each scan frame request gets the current phase, the event id and a fresh
					// control id.
					scanFrameManager.management(imageView, getPhase(),dataFrame,protocolEvent.getId(),getControlId());
				}
				break;
				default:
					break;
			}
		});
	}

	/**
	 * Ignores events without a notification. FEEDBACK notifications, and notifications whose ack
	 * flag is true, get a callback that sends an Ack to the video ack destination, or Ack.EMPTY
	 * when the id is null. Other notifications get null, so the activity can tell whether it must
	 * acknowledge.
	 */
	private void onNotification(ProtocolEvent protocolEvent) {
		NotificationEvent event = (NotificationEvent) protocolEvent.getData();
		if (event != null && event.getNotification() != null) {
			Notification notification = event.getNotification();
			final boolean needsAcknowledge = notification.getAction() == Notification.NotificationAction.FEEDBACK || (notification.getAck() != null && notification.getAck());
			notification.setAcknowledge(needsAcknowledge ? new NotificationAcknowledge() {
				@Override
				public void ack(String id) {
					wsClient.send(VideoDestination.getVideoAck(), id != null ? new Ack(id) : Ack.EMPTY);
				}
			} : null);

			activity.onNotification(notification);
		}
	}

	/**
	 * Every socket disconnect reported to this service is passed to the activity as a
	 * connection-lost error.
	 */
	public void onWebsocketDisconnected() {
		activity.onError(ReportError.CONNECTION_LOST.getError(), Messages.getErrorMessage("Connection.Lost"));
	}

	/**
	 * Builds and sends the start request. It carries the device id and info, a user environment
	 * with the network address and SDK level, the output video size and the visible part of it on
	 * screen, the protocol, the language, and capabilities including whether the device has a
	 * camera flash. It also creates highLightsMapper from the screen-to-video scale factors; for
	 * example, a 2340x1080 screen over 640x480 video gives 3.656 and 2.25.
	 */
	private void startVideo() {

		final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		final VideoStart.Device device = new VideoStart.Device(deviceId, DeviceInfo.getDeviceInfo());
		final VideoStart.UserEnvironment userEnvironment = new VideoStart.UserEnvironment("6.1.5", ENVIRONMENT, NetworkInfo.getNetworkAddress(), String.valueOf(Build.VERSION.SDK_INT), device);
		final Size visibleArea = calculateVisibleArea(getOutputVideoSize());
		LogKt.debugLog("Size Video   Preview : " + CameraHelper.getCameraData(CameraHelper.Side.BACK).getPreviewSize().width + "x" + CameraHelper.getCameraData(CameraHelper.Side.BACK).getPreviewSize().height);
		LogKt.debugLog("Size Picture Preview : " + CameraHelper.getCameraData(CameraHelper.Side.BACK).getPictureSize().width + "x" + CameraHelper.getCameraData(CameraHelper.Side.BACK).getPictureSize().height);
		LogKt.debugLog("Size Video   Output  : " + getOutputVideoSize().getWidth() + "x" + getOutputVideoSize().getHeight());
		// The logged scan frame height keeps the back preview's aspect ratio: a 1920x1080 preview
		// with scanFrame 1280 gives 1080 / (1920 / 1280) = 720.
		LogKt.debugLog("Size Scan    Frame   : " + scanFrame + "x" + CameraHelper.getCameraData(CameraHelper.Side.BACK).getPreviewSize().height / ((float)CameraHelper.getCameraData(CameraHelper.Side.BACK).getPreviewSize().width / scanFrame));
		LogKt.debugLog("Size Screen          : " + screenSize.getWidth() + "x" + screenSize.getHeight());
		LogKt.debugLog("Size Video Visible   : " + visibleArea.getWidth() + "x" + visibleArea.getHeight());
		highLightsMapper = new HighLightsMapper((float)screenSize.getWidth()/getOutputVideoSize().getWidth(), (float)screenSize.getHeight()/getOutputVideoSize().getHeight());

		boolean hasFlash = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		// The document id is null for SMILE_ID, where no document type was fetched.
		final VideoStart videoStart = new VideoStart(idType != null ? Integer.valueOf(idType.getId()) : null,
				getOutputVideoSize().getWidth(), getOutputVideoSize().getHeight(),
				false,
				isStreamingAdhoc() ? Protocol.Adhoc : Protocol.WebRTC,
				userEnvironment,
				language,
				visibleArea.getWidth(),
				visibleArea.getHeight(),
				new VideoStart.Capabilities(
						new VideoStart.Capabilities.Scan(true, false, true),
						new VideoStart.Capabilities.Screen(true),
						new VideoStart.Capabilities.Device(hasFlash)));

		wsClient.send(VideoDestination.getVideoStart(), videoStart);
	}

	/**
	 * Used only as the onPhaseFinished action after the last phase of an unattended non-adhoc
	 * session.
	 */
	private void finishVideo() {
		wsClient.send(VideoDestination.getVideoFinish(), "{}");
	}

	/**
	 * Gives the activity the translated region of interest, signals agent connection for attended
	 * sessions and starts the first phase; startPhase only prompts the user in unattended
	 * sessions.
	 */
	private void notifyVideoStarted() {
		activity.onStarted(roi);
		if (attended) {
			activity.onAgentConnecting();
		}
		startPhase(getPhase(0));
	}

	/**
	 * Sets destroyed first, so events still running or arriving later return early. It then stops
	 * capture, interrupts the consumer thread, disconnects the socket, quits the events looper and
	 * disposes all subscriptions, including a running blink. Each optional piece is null-checked,
	 * so this also works before streaming has started.
	 */
	public void destroy() {
		destroyed = true;
		if (streamingManager != null) {
			streamingManager.setCaptureRunning(false);
		}
		if (consumer != null) {
			consumerThread.interrupt();
		}
		if (wsClient != null) {
			wsClient.disconnect();
		}
		eventsHandlerThread.quit();
		compositeDisposable.dispose();
		disposable.dispose();
		if (disposableFlash != null) disposableFlash.dispose();
	}

	/**
	 * Passed to onPhaseStarting as the callback; it asks the server to resume only while phases
	 * remain.
	 */
	private void resumeVideo() {
		if (currentPhase < phases.size()) {
			wsClient.send(VideoDestination.getVideoResume(), "{}");
		}
	}

	/**
	 * Ends the current phase and chooses the action the activity runs when it finishes the phase.
	 * If the next phase is FACE, the action switches camera and turns to portrait before starting
	 * it; any other next phase starts directly. After the last phase, adhoc mode stops capture and
	 * asks the consumer for its last frame, non-adhoc unattended sessions finish the video, and
	 * attended sessions get an empty action. currentPhase is incremented before onPhaseFinished,
	 * so it already points at the next phase, or past the end.
	 */
	private void onScanned() {
		isProcessing = false;
		if (isStreamingAdhoc()) {
			consumer.setProcessing(false);
		}

		Runnable action = null;
		Phase phase = getPhase(currentPhase);
		if (currentPhase + 1 < phases.size()) {
			Phase nextPhase = getPhase(currentPhase + 1);
			switch (nextPhase) {
				case FACE:
					action = () -> switchCameraAndOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, () -> startPhase(nextPhase));
					break;
				case BACK:
				default:
					action = () -> startPhase(nextPhase);
					break;
			}
		} else {
			// In adhoc mode the action stays null after the last phase.
			if (isStreamingAdhoc()) {
				streamingManager.setCaptureRunning(false);
				consumer.setLastFrameRequested(true);
			} else if (!attended) {
				action = () -> finishVideo();
			} else {
				action = () -> {
				};
			}
		}
		currentPhase++;
		activity.onPhaseFinished(phase, action);
	}

	/**
	 * Only unattended sessions prompt the user; attended sessions do nothing here.
	 */
	private void startPhase(Phase phase) {
		if (!attended) {
			activity.onPhaseStarting(phase, () -> resumeVideo());
		}
	}

	/**
	 * Ignored unless a scan is in progress and a phase remains. Raw coordinates are scaled from
	 * the processed image size to the screen. The FACE phase uses portrait translation and is
	 * mirrored against the screen height; other phases use landscape. The region is shown only
	 * when fitness is Ok, and it is also null when the coordinates or the image size are missing.
	 */
	private void onDetection(DetectionEvent detectionEvent) {
		if (isProcessing && currentPhase < phases.size()) {
			// This local shadows the field and holds the Phase, not the index.
			Phase currentPhase = getPhase(this.currentPhase);

			Size processedImageSize = detectionEvent.getImageSize();
			Quad rawRoi = detectionEvent.getCoordinates();
			Quad roi = null;
			if (rawRoi != null && processedImageSize != null) {
				if (currentPhase == Phase.FACE) {
					roi = CoordinatesTranslator.resizeQuad(
							rawRoi,
							screenSize,
							processedImageSize,
							CoordinatesTranslator.TranslationMode.PORTRAIT);
					roi.mirror(screenSize.getHeight());
					Log.d("Quad", roi.getWidth() + " " + roi.getHeight());
				} else {
					roi = CoordinatesTranslator.resizeQuad(
							rawRoi,
							screenSize,
							processedImageSize,
							CoordinatesTranslator.TranslationMode.LANDSCAPE);
				}
			}
			activity.onDetection(currentPhase, detectionEvent.getFitness() == Fitness.Ok ? roi : null);
		}
	}

	/**
	 * Uses the real display size, without subtracting system decorations, and normalizes it to
	 * landscape with the longer side as width; a 1080x2340 portrait display gives 2340x1080.
	 */
	private Size getScreenSize() {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(point);
		final int width = Math.max(point.x, point.y);
		final int height = Math.min(point.x, point.y);
		return new Size(width, height);
	}

	/**
	 * Finds the part of the video that shows when it is scaled to cover the screen, rounding odd
	 * results up to even. The larger scale factor wins, and the other dimension is cropped. For
	 * example, a 2340x1080 screen over 640x480 video gives scaleWidth 3.656, which beats
	 * scaleHeight 2.25. The height is then 1080 / 3.656 = 295, rounded up to 296, so the result is
	 * 640x296.
	 */
	private Size calculateVisibleArea(Size videoSize) {
		float scaleWidth = (float) screenSize.getWidth() / videoSize.getWidth();
		float scaleHeight = (float) screenSize.getHeight() / videoSize.getHeight();
		if (scaleWidth > scaleHeight) {
			int value = (int) (screenSize.getHeight() / scaleWidth);
			return new Size(videoSize.getWidth(), value % 2 != 0 ? (value + 1) : value);
		} else {
			int value = (int) (screenSize.getWidth() / scaleHeight);
			return new Size(value % 2 != 0 ? (value + 1) : value, videoSize.getHeight());
		}
	}

	/**
	 * Passes the value straight through to the activity's onVideoSaving.
	 */
	public void consumerSaving(int value) {
		activity.onVideoSaving(value);
	}

	/**
	 * Cancels any blinking first so the flash stays off, then switches it off on an IO thread. The
	 * server event id is acknowledged with success or failure, together with the time handling
	 * began.
	 */
	private void turnOffFlash(int value) {
		final long startTime = System.currentTimeMillis();
		if(disposableFlash != null && !disposableFlash.isDisposed()) disposableFlash.dispose();
		disposable.add(flashService.off()
				.subscribeOn(Schedulers.io())
				.subscribe(() -> successFlash(value,startTime),
						throwable -> failureFlash(value,throwable.getMessage(),startTime)));
	}

	/**
	 * Switches the flash on once on an IO thread and acknowledges with success or with the error
	 * message.
	 */
	private void turnOnFlash(int value) {
		final long startTime = System.currentTimeMillis();
		disposable.add(flashService.on()
				.subscribeOn(Schedulers.io())
				.subscribe(() -> successFlash(value,startTime),
						throwable -> failureFlash(value,throwable.getMessage(),startTime)));

	}

	/**
	 * Each cycle switches the flash on, waits on ms, switches it off and waits off ms, repeating
	 * until disposed. The subscription is kept in disposableFlash, so a later blink or
	 * turnOffFlash can stop it; an error ends the loop and reports failure.
	 */
	private void turnOnBlinking(int on, int off, int value) {
		final long startTime = System.currentTimeMillis();
		// Stops an earlier blinking sequence, so a later flash-off stops all blinking.
		if(disposableFlash != null && !disposableFlash.isDisposed()) disposableFlash.dispose();
		disposableFlash = flashService.on()
				.delay(on, TimeUnit.MILLISECONDS)
				.concatWith(flashService.off().delay(off, TimeUnit.MILLISECONDS))
				.repeat()  // Repeat the sequence
				.subscribeOn(Schedulers.io())
				.subscribe(() ->
						{
							successFlash(value, startTime);
						},
						throwable ->
								failureFlash(value, throwable.getMessage(), startTime));
	}

	/**
	 * Acknowledges with a Control message. It carries a fresh control id, the current time, a
	 * Request pairing the server event id with the time handling began, and a success Response.
	 */
	private void successFlash(int id, long startTime){
		wsClient.send(VideoDestination.CONTROL, new Control(getControlId(), System.currentTimeMillis(), new Data(new Request(id, startTime), new Response<>(true, null, null)), "Message.Ack"));

	}

	/**
	 * Same shape as successFlash, but with a failed Response carrying error code 0, the
	 * "Operation.ErrorReportDetail" key and the throwable's message.
	 */
	private void failureFlash(int id, String errorMessage, long startTime){
		wsClient.send(VideoDestination.CONTROL, new Control(getControlId(), System.currentTimeMillis(), new Data(new Request(id, startTime), new Response<>(false, null, new eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Error(0, "Operation.ErrorReportDetail", errorMessage, null))), "Message.Ack"));
	}

	/**
	 * AtomicInteger keeps ids unique across the IO threads of the flash callbacks and the events
	 * thread.
	 */
	private int getControlId() {
		return controId.incrementAndGet();
	}

	/**
	 * Only valid in adhoc mode; otherwise consumer is null.
	 */
	protected int getQuality() {
		return consumer.getQuality();
	}

	protected IVideoSurfaces getVideoSurface() {
		return activity;
	}

	/**
	 * Scales the preview to getOutputVideoWidth, keeping the aspect ratio and truncating the
	 * height; a 1920x1080 preview at width 640 gives 640x360. It reads cameraService, so it only
	 * works after buildCamera.
	 */
	protected Size getOutputVideoSize() {
		Size previewSize = cameraService.getPreviewSize();
		float scale = (float) getOutputVideoWidth() / previewSize.getWidth();
		int height = (int) (previewSize.getHeight() * scale);
		return new Size(getOutputVideoWidth(), height);
	}

	/**
	 * The camera built by the subclass must also implement IPreviewImageListener, or this cast
	 * throws ClassCastException.
	 */
	protected IPreviewImageListener getPreviewImageListener() {
		return (IPreviewImageListener) cameraService;
	}
}
