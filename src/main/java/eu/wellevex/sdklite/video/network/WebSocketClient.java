/*
 * Runs a STOMP session over a WebSocket for one video service and turns incoming video events into
 * ProtocolEvent objects. createWebSocketConnection sends the auth and session headers and
 * connects. It then watches the lifecycle: OPENED subscribes to the event topic, and CLOSED
 * reports an unexpected drop to the service and disposes the subscriptions. Each message on the
 * topic is parsed by a shared Gson whose ProtocolEvent deserializer is built from event-name
 * tables, and the result goes to service.onVideoEvent. Outgoing payloads are serialized with the
 * same Gson, or sent as raw bytes. They go out either fire-and-forget or while the caller waits on
 * a per-type monitor.
 */
package eu.wellevex.sdklite.video.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.DetectionEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.FlashOn;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLight;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLights;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoConnected;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoIDStarted;
import eu.wellevex.sdklite.video.json.NotificationDeserializer;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;

public class WebSocketClient {

    /**
     * Path segment appended to the base URL to form the STOMP endpoint.
     */
    private final static String WEBSOCKET_CONTEXT = "videoid_stream";
    private final static String TAG = WebSocketClient.class.getName();

    private final VideoIDBaseService service;
    private final StompClient client;
    /**
     * Set only by disconnect, so the CLOSED handler can tell a requested close from a dropped
     * connection.
     */
    private boolean disconnectionRequested = false;
    /**
     * Registered with the client as a channel listener and used as the monitor for blocking text
     * sends. Binary sends use the separate object below, so one text and one binary blocking send
     * can wait at the same time.
     */
    private final Object waitingObject = new Object();
    private final Object waitingObjectBinary = new Object();

    /**
     * Holds the lifecycle and topic subscriptions. Once it has been disposed on CLOSED, RxJava
     * disposes anything added to it later, so subscriptions from a second connect on this instance
     * end at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private static final Gson gsonToObject;

    static {
        // Maps each event name to the class its payload is read as. Several names share a class,
        // for example every "*.Failed" maps to ErrorEvent.
        Map<String, Class<?>> aliasNotifications = new HashMap<>();
        aliasNotifications.put("FaceDetection.Attempted", DetectionEvent.class);
        aliasNotifications.put("RectDetection.Attempted", DetectionEvent.class);
        aliasNotifications.put("IceCandidate.Found", IceCandidate.class);
        aliasNotifications.put("ScanFrame.Requested", ScanFrameRequested.class);
        aliasNotifications.put("VideoID.Started", VideoIDStarted.class);
        aliasNotifications.put("VideoID.Failed", ErrorEvent.class);
        aliasNotifications.put("VideoID.Completed", CompletedEvent.class);
        aliasNotifications.put("VideoScan.Started", VideoIDStarted.class);
        aliasNotifications.put("VideoScan.Failed", ErrorEvent.class);
        aliasNotifications.put("VideoScan.Completed", CompletedEvent.class);
        aliasNotifications.put("SmileID.Started", VideoIDStarted.class);
        aliasNotifications.put("SmileID.Failed", ErrorEvent.class);
        aliasNotifications.put("SmileID.Completed", CompletedEvent.class);
        aliasNotifications.put("Video.Connected", VideoConnected.class);
        aliasNotifications.put("Video.Failed", ErrorEvent.class);
        aliasNotifications.put("Notification.Show", NotificationEvent.class);
        aliasNotifications.put("Flash.On", FlashOn.class);
        // Flash.Off has no payload class of its own, so it is mapped to plain Object.
        aliasNotifications.put("Flash.Off", Object.class);
        aliasNotifications.put("Highlight.Show", HighLights.class);

        // TypeToken subclasses keep the generic element type, such as List<IceServerInfo>, which a
        // plain List.class would lose to erasure.
        Map<String, Type> aliasSubnotifications = new HashMap<>();
        aliasSubnotifications.put("IceServer.List", new TypeToken<List<IceServerInfo>>() {
        }.getType());
        aliasSubnotifications.put("Highlight.Show", new TypeToken<List<HighLight>>() {
        }.getType());

        GsonBuilder gb = new GsonBuilder();
        // Registered for ProtocolEvent, so every fromJson(..., ProtocolEvent.class) call in
        // subscribe goes through NotificationDeserializer with both tables.
        gb.registerTypeAdapter(ProtocolEvent.class, new NotificationDeserializer(aliasNotifications, aliasSubnotifications));
        gsonToObject = gb.create();
    }

    private WebSocketClient(String baseUrl, SSLContext sslContext, VideoIDBaseService service) {
        this.service = service;
        // For a base of "base" or "base/", the endpoint is "base/videoid_stream" either way.
        String endpoint = baseUrl.endsWith("/") ? baseUrl + WEBSOCKET_CONTEXT : baseUrl + "/" + WEBSOCKET_CONTEXT;
        this.client = Stomp.over(Stomp.ConnectionProvider.JWS, endpoint);
    }

    public WebSocketClient(String baseUrl, VideoIDBaseService service) {
        this(baseUrl, null, service);
    }

    public void createWebSocketConnection(String accessToken, String communicationProtocol, VideoService videoService) {
        //Connect Stomp
        List<StompHeader> headers = Arrays.asList(
                new StompHeader("authorization", accessToken),
                new StompHeader("communicationProtocol", communicationProtocol),
                new StompHeader("videoType", videoService.getName()));
        // Heartbeats are set before connect, with 2000 ms in each direction. A missed server
        // heartbeat is only logged below.
        client.withServerHeartbeat(2000).
                withClientHeartbeat(2000).
                connect(headers);


        // Both monitors are registered before the lifecycle subscription, right after connect is
        // called.
        client.addChannelListener(waitingObject);
        client.addChannelListener(waitingObjectBinary);

        compositeDisposable.add(client.lifecycle()
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Log.d(TAG, "Stomp connection opened");
                            // The topic subscription is made on every OPENED event, not in
                            // advance, so messages are only consumed once the connection is up.
                            subscribe();
                            break;
                        case ERROR:
                            Log.e(TAG, "ErrorReportDetail", lifecycleEvent.getException());
                            break;

                        case CLOSED:
                            Log.d(TAG, "Stomp connection closed");
                            // A close after disconnect() is silent. Any other close tells the
                            // service the socket dropped.
                            if (!disconnectionRequested) {
                                service.onWebsocketDisconnected();
                            }
                            // Disposing here also ends this lifecycle subscription and the topic
                            // subscription.
                            compositeDisposable.dispose();
                            break;

                        case FAILED_SERVER_HEARTBEAT:
                            Log.d(TAG, "Stomp FAILED_SERVER_HEARTBEAT closed " + lifecycleEvent.getMessage());
                            break;
                    }
                }));
    }

    private void subscribe() {
        // The subscription runs on the io scheduler. A payload that fails to parse ends the stream
        // through the error handler, which reports it to the service as a disconnection.
        compositeDisposable.add(client.topic(VideoDestination.VIDEO_EVENT)
                .subscribeOn(Schedulers.io())
                .map(stompMessage -> gsonToObject.fromJson(stompMessage.getPayload(), ProtocolEvent.class))
                .subscribe(service::onVideoEvent, e -> {
                    Log.e(TAG, "subscribe error: " + e.getMessage());
                    service.onWebsocketDisconnected();
                }));
    }

    public void send(String destination, Object payload) {
        internalSend(destination, payload);
    }

    public void send(String destination, byte[] buffer) {
        internalSend(destination, buffer);
    }

    /**
     * Holds waitingObject's monitor, so only one blocking text send runs at a time. The calling
     * thread waits until the object is notified. An interrupt ends the wait and stays set on the
     * thread.
     */
    public void blockingSend(String destination, Object payload) {
        synchronized (waitingObject) {
            Log.d("fefe", "blockingSend");
            // internalSend returns once the send has been scheduled, and its completion callback
            // is empty, so the finished send does not end the wait that follows.
            internalSend(destination, payload);
            Log.d(TAG, "waiting");
            try {
                waitingObject.wait();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "waiting finished");
        }
    }

    /**
     * Binary counterpart of the blocking text send, with its own monitor.
     */
    public void blockingSend(String destination, byte[] buffer) {
        synchronized (waitingObjectBinary) {
            internalSend(destination, buffer);
            Log.d(TAG, "waiting");
            try {
                waitingObjectBinary.wait();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "waiting finished");
        }
    }

    private void internalSend(String destination, Object payload) {
        // The payload goes through the shared Gson, so it must be a type Gson can serialize.
        String message = gsonToObject.toJson(payload);
        client.send(destination, message).subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, error -> Log.e(TAG, "Test sending message to: " + destination));
        // Logged as soon as the send is scheduled, before the frame is written. A failure only
        // shows up later in the error log.
        Log.d(TAG, "Send completed: " + destination);
    }

    private void internalSend(String destination, byte[] buffer) {
        client.send(destination, buffer).subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, error -> Log.e(TAG, "Binary sending message to: " + destination));
        Log.d(TAG, "Send Binary completed: " + destination);
    }

    public StompClient getClient() {
        return client;
    }

    public void disconnect() {
        if (client != null && client.isConnected()) {
            // The flag is set before disconnect so that the CLOSED lifecycle event it causes sees
            // it. When the client is not connected, nothing happens.
            disconnectionRequested = true;
            client.disconnect();
        }
    }
}
