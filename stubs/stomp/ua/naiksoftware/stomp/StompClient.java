// Stand-in for the STOMP client library ua.naiksoftware.stomp (not served): a STOMP 1.2 client
// over a Java-WebSocket connection, with heart-beats, subscriptions and text or binary SENDs.
package ua.naiksoftware.stomp;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.processors.UnicastProcessor;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {

    private static final String TAG = StompClient.class.getSimpleName();

    private final String uri;
    // The latest event is replayed, so a caller that subscribes just after connect() still sees OPENED.
    private final FlowableProcessor<LifecycleEvent> lifecycle = BehaviorProcessor.<LifecycleEvent>create().toSerialized();
    private final FlowableProcessor<StompMessage> messages = PublishProcessor.<StompMessage>create().toSerialized();
    private final List<Object> channelListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger subscriptionIds = new AtomicInteger();

    private int serverHeartbeat;
    private int clientHeartbeat;
    private volatile boolean connected;
    private volatile long lastReceived;
    private WebSocketClient socket;
    private ScheduledExecutorService heartbeats;

    StompClient(String uri) {
        this.uri = uri;
    }

    /** Milliseconds between the server's heart-beats that this client asks for; 0 asks for none. */
    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    /** Milliseconds between the heart-beats this client offers to send; 0 offers none. */
    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    /**
     * Opens the WebSocket and sends CONNECT with the given headers. lifecycle() reports OPENED once
     * the server has answered CONNECTED.
     */
    public void connect(List<StompHeader> headers) {
        socket = new WebSocketClient(URI.create(uri)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                List<StompHeader> connectHeaders = new ArrayList<>(Arrays.asList(
                        new StompHeader("accept-version", "1.2"),
                        new StompHeader("host", getURI().getHost()),
                        new StompHeader("heart-beat", clientHeartbeat + "," + serverHeartbeat)));
                if (headers != null) {
                    connectHeaders.addAll(headers);
                }
                socket.send(new String(new StompMessage("CONNECT", connectHeaders, null).compile(), StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(String message) {
                received(message.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                received(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                connected = false;
                stopHeartbeats();
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null, reason));
            }

            @Override
            public void onError(Exception ex) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, ex, ex.getMessage()));
            }
        };
        socket.connect();
    }

    private void received(byte[] data) {
        lastReceived = System.currentTimeMillis();
        for (StompMessage frame : StompMessage.parse(data)) {
            switch (frame.getCommand()) {
                case "CONNECTED":
                    connected = true;
                    startHeartbeats(frame.findHeader("heart-beat"));
                    lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null, null));
                    break;
                case "MESSAGE":
                    messages.onNext(frame);
                    break;
                case "ERROR":
                    lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                            new Exception(frame.findHeader("message") + ": " + frame.getPayload()), frame.findHeader("message")));
                    break;
                default:
                    Log.d(TAG, "Frame ignored: " + frame.getCommand());
            }
        }
    }

    /**
     * Heart-beats as STOMP 1.2 negotiates them: this side sends an end-of-line every
     * max(client offer, server wish) ms, and reports FAILED_SERVER_HEARTBEAT when nothing arrives
     * for one and a half times max(server offer, client wish).
     */
    private void startHeartbeats(String serverValue) {
        int serverSends = 0;
        int serverWants = 0;
        if (serverValue != null && serverValue.contains(",")) {
            String[] parts = serverValue.split(",");
            serverSends = Integer.parseInt(parts[0].trim());
            serverWants = Integer.parseInt(parts[1].trim());
        }
        stopHeartbeats();
        heartbeats = Executors.newSingleThreadScheduledExecutor();
        if (clientHeartbeat > 0 && serverWants > 0) {
            long every = Math.max(clientHeartbeat, serverWants);
            heartbeats.scheduleAtFixedRate(() -> {
                if (connected) {
                    socket.send("\n");
                }
            }, every, every, TimeUnit.MILLISECONDS);
        }
        if (serverHeartbeat > 0 && serverSends > 0) {
            long expected = Math.max(serverHeartbeat, serverSends);
            long allowed = expected + expected / 2;
            heartbeats.scheduleAtFixedRate(() -> {
                long silence = System.currentTimeMillis() - lastReceived;
                if (connected && silence > allowed) {
                    lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT, null,
                            "No server heart-beat for " + silence + " ms"));
                }
            }, expected, expected, TimeUnit.MILLISECONDS);
        }
    }

    private void stopHeartbeats() {
        if (heartbeats != null) {
            heartbeats.shutdownNow();
            heartbeats = null;
        }
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    /**
     * The MESSAGE frames of one subscription: SUBSCRIBE goes out when the flow is subscribed, once
     * its frames are being collected, and UNSUBSCRIBE when it is cancelled.
     */
    public Flowable<StompMessage> topic(String destination) {
        return Flowable.defer(() -> {
            String id = String.valueOf(subscriptionIds.incrementAndGet());
            UnicastProcessor<StompMessage> frames = UnicastProcessor.create();
            Disposable feed = messages.filter(message -> id.equals(message.findHeader("subscription")))
                    .subscribe(frames::onNext);
            transmit(new StompMessage("SUBSCRIBE", Arrays.asList(
                    new StompHeader("id", id),
                    new StompHeader("destination", destination),
                    new StompHeader("ack", "auto")), null), false);
            return frames.doOnCancel(() -> {
                feed.dispose();
                if (connected) {
                    transmit(new StompMessage("UNSUBSCRIBE",
                            Arrays.asList(new StompHeader("id", id)), null), false);
                }
            });
        });
    }

    /** A SEND with a text body; it goes out as a text WebSocket message. */
    public Completable send(String destination, String payload) {
        return send(new StompMessage("SEND", Arrays.asList(new StompHeader("destination", destination)),
                payload != null ? payload.getBytes(StandardCharsets.UTF_8) : null), false);
    }

    /** A SEND with a binary body; it goes out as a binary WebSocket message. */
    public Completable send(String destination, byte[] payload) {
        return sendBinary(new StompMessage("SEND",
                Arrays.asList(new StompHeader("destination", destination)), payload));
    }

    /** Sends a frame built by the caller as a binary WebSocket message. */
    public Completable sendBinary(StompMessage message) {
        return send(message, true);
    }

    private Completable send(StompMessage message, boolean binary) {
        return Completable.fromAction(() -> transmit(message, binary))
                .doFinally(this::wakeChannelListeners);
    }

    private void transmit(StompMessage frame, boolean binary) {
        if (!connected) {
            throw new IllegalStateException("STOMP not connected: " + frame.getCommand());
        }
        if (binary) {
            socket.send(frame.compile());
        } else {
            socket.send(new String(frame.compile(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Registers an object whose waiting threads are woken (notifyAll) after every send, whether it
     * went out or failed.
     */
    public void addChannelListener(Object listener) {
        channelListeners.add(listener);
    }

    private void wakeChannelListeners() {
        for (Object listener : channelListeners) {
            synchronized (listener) {
                listener.notifyAll();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends DISCONNECT and closes the WebSocket; lifecycle() then reports CLOSED. */
    public void disconnect() {
        if (connected) {
            transmit(new StompMessage("DISCONNECT", new ArrayList<>(), null), false);
        }
        connected = false;
        stopHeartbeats();
        if (socket != null) {
            socket.close();
        }
    }
}
