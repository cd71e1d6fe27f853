// Stand-in of the video identification server (the real one can't be had): its REST calls under <base>/ and its
// STOMP-over-WebSocket events at <base>/videoid_stream, for the unattended frame-upload (adhoc) flow. It checks the
// token and the document type, acknowledges phases once frames arrive and completes with a video id it makes. It
// does no identification. Tests (or a person, through main) can also push notifications, flash and scan-frame
// requests and read what the client sent.
package standin.identification;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class IdentificationServer {

    private static final String BASE = "/v2/";
    /** Frames the client uploads in a phase before the server reports the phase scanned. */
    private static final int FRAMES_PER_PHASE = 3;

    private final String token;
    private final MockWebServer server = new MockWebServer();
    /** Document types the server knows, by id: the type name the REST answer carries. */
    private final Map<Integer, String> documentTypes = new LinkedHashMap<>();
    private final List<String[]> received = new ArrayList<>();
    private final AtomicInteger eventIds = new AtomicInteger();
    private volatile Session session;

    public IdentificationServer(String token) {
        this.token = token;
        documentTypes.put(1, "IdCard");
        documentTypes.put(2, "Passport");
        documentTypes.put(3, "DriverLicense");
        documentTypes.put(4, "Visa");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts on a free local port and returns the base URL to give the client (the REST URL of its Environment). */
    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + server.getPort() + BASE.substring(0, BASE.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    // ---- REST

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        if (path == null || !path.startsWith(BASE)) {
            return new MockResponse().setResponseCode(404);
        }
        path = path.substring(BASE.length());
        if (path.equals("videoid_stream")) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        record("REST " + request.getMethod() + " " + path, request.getBody().readUtf8());
        if (request.getMethod().equals("GET") && path.equals("videoid.sdkSettings")) {
            return json(sdkSettings());
        }
        if (request.getMethod().equals("GET") && path.startsWith("videoid.idtypes/")) {
            String id = path.substring("videoid.idtypes/".length());
            String type = id.matches("-?\\d+") ? documentTypes.get(Integer.parseInt(id)) : null;
            if (type == null) {
                return new MockResponse().setResponseCode(404);
            }
            JsonObject idType = new JsonObject();
            idType.addProperty("id", Integer.parseInt(id));
            idType.addProperty("type", type);
            idType.addProperty("name", type);
            idType.addProperty("scanWidth", 640);
            return json(idType);
        }
        if (request.getMethod().equals("POST") && path.matches("(videoid|videoscan|smileid)\\.failure")) {
            return json(new JsonObject());
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JsonObject sdkSettings() {
        JsonObject errors = new JsonObject();
        errors.addProperty("Connection.Lost", "The connection to the server was lost");
        errors.addProperty("Camera.InvalidRequeriments", "This device's cameras can't be used");
        errors.addProperty("RTCConnection.Error", "The video call could not be set up");
        errors.addProperty("User.Aborted", "The identification was cancelled");
        errors.addProperty("Token.Invalid", "The access token is not valid");
        errors.addProperty("DocumentType.Unknown", "The document type is not known");
        JsonObject notifications = new JsonObject();
        notifications.addProperty("Phase.FRONT", "Show the front of your document");
        notifications.addProperty("Phase.BACK", "Show the back of your document");
        notifications.addProperty("Phase.FACE", "Look at the camera");
        notifications.addProperty("VideoID.Finishing", "Saving the video");
        notifications.addProperty("User.WaitingAgent", "Waiting for an agent");
        JsonObject english = new JsonObject();
        english.add("errors", errors);
        english.add("notifications", notifications);
        JsonObject messages = new JsonObject();
        messages.add("en", english);
        JsonObject audio = new JsonObject();
        audio.addProperty("enabled", true);
        JsonObject settings = new JsonObject();
        settings.add("audio", audio);
        settings.add("messages", messages);
        settings.addProperty("forceAdhoc", true);
        return settings;
    }

    // ---- STOMP

    /** One client connection; the server talks to the latest one. */
    private class Session extends WebSocketListener {
        private WebSocket socket;
        private String subscription;
        private String failure;
        private boolean scanning;
        private int frames;
        private final AtomicInteger messageIds = new AtomicInteger();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            session = this;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Splits at every NUL and reads no content-length header, where STOMP 1.2 lets a body
            // with content-length carry NUL bytes.
            for (String frame : text.split("\0")) {
                frame = frame.replaceFirst("^[\r\n]+", "");
                if (!frame.isEmpty()) {
                    frame(frame);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            onMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        private synchronized void frame(String frame) {
            int end = frame.indexOf("\n\n");
            String[] head = (end < 0 ? frame : frame.substring(0, end)).split("\r?\n");
            String body = end < 0 ? "" : frame.substring(end + 2);
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0) {
                    // Header values are kept raw; the \c, \n, \r and \\ escapes STOMP 1.2 uses
                    // outside CONNECT and CONNECTED frames are not decoded.
                    headers.putIfAbsent(head[i].substring(0, colon), head[i].substring(colon + 1));
                }
            }
            // A receipt header gets no RECEIPT frame back, which a STOMP 1.2 server sends.
            switch (head[0]) {
                case "CONNECT":
                case "STOMP":
                    if (!token.equals(headers.get("authorization"))) {
                        failure = "Token.Invalid";
                    }
                    socket.send("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\0");
                    break;
                case "SUBSCRIBE":
                    subscription = headers.get("id");
                    if (failure != null) {
                        fail(failure);
                    } else {
                        JsonObject connected = new JsonObject();
                        connected.addProperty("process", "Unattended");
                        event("Video.Connected", connected);
                    }
                    break;
                case "SEND":
                    send(headers.get("destination"), body);
                    break;
                case "DISCONNECT":
                    socket.close(1000, null);
                    break;
                default:
                    break;
            }
        }

        private void send(String destination, String body) {
            record(destination, body);
            if (destination == null || failure != null) {
                return;
            }
            if (destination.endsWith(".startScanning")) {
                JsonObject start = JsonParser.parseString(body).getAsJsonObject();
                if (!start.has("idType") || !documentTypes.containsKey(start.get("idType").getAsInt())) {
                    fail("DocumentType.Unknown");
                    return;
                }
                JsonObject started = new JsonObject();
                started.add("roi", roi(start.get("width").getAsInt(), start.get("height").getAsInt()));
                event("VideoID.Started", started);
            } else if (destination.endsWith(".resume")) {
                scanning = true;
                frames = 0;
                event("VideoID.Scanning.Started", null);
            } else if (destination.equals("/videoId.frame")) {
                JsonObject frame = JsonParser.parseString(body).getAsJsonObject();
                if (frame.has("lastFrame") && frame.get("lastFrame").getAsBoolean()) {
                    JsonObject completed = new JsonObject();
                    completed.addProperty("videoId", UUID.randomUUID().toString());
                    event("VideoID.Completed", completed);
                } else if (scanning && ++frames >= FRAMES_PER_PHASE) {
                    scanning = false;
                    event("Document.Scanned", null);
                }
            }
        }

        private void fail(String code) {
            failure = code;
            JsonObject error = new JsonObject();
            error.addProperty("error", code);
            JsonObject message = new JsonObject();
            message.addProperty("text", sdkSettings().getAsJsonObject("messages").getAsJsonObject("en")
                    .getAsJsonObject("errors").get(code).getAsString());
            JsonObject notification = new JsonObject();
            notification.add("message", message);
            JsonObject failed = new JsonObject();
            failed.add("error", error);
            failed.add("notification", notification);
            event("VideoID.Failed", failed);
        }

        private synchronized int event(String name, JsonElement data) {
            int id = eventIds.incrementAndGet();
            JsonObject event = new JsonObject();
            event.addProperty("id", id);
            event.addProperty("name", name);
            event.addProperty("time", System.currentTimeMillis());
            event.addProperty("ack", false);
            if (data != null) {
                event.add("data", data);
            }
            record("event " + name, data != null ? data.toString() : "");
            socket.send("MESSAGE\ndestination:/user/videoId.event\nsubscription:" + subscription + "\nmessage-id:"
                    + messageIds.incrementAndGet() + "\ncontent-type:application/json\n\n" + event + "\0");
            return id;
        }
    }

    /** The region a document should fill: the middle of the video, a tenth of each side left out. */
    private static JsonObject roi(int width, int height) {
        int left = width / 10;
        int top = height / 10;
        JsonObject roi = new JsonObject();
        roi.add("p1", point(left, top));
        roi.add("p2", point(width - left, top));
        roi.add("p3", point(width - left, height - top));
        roi.add("p4", point(left, height - top));
        return roi;
    }

    private static JsonObject point(int x, int y) {
        JsonObject point = new JsonObject();
        point.addProperty("x", x);
        point.addProperty("y", y);
        return point;
    }

    private void record(String destination, String body) {
        synchronized (received) {
            received.add(new String[]{destination, body});
        }
    }

    // ---- what a test or a person drives

    /** Sends Notification.Show with the given notification object; returns the event id. */
    public int showNotification(JsonObject notification) {
        JsonObject data = new JsonObject();
        data.add("notification", notification);
        return session.event("Notification.Show", data);
    }

    /** Sends Flash.On (steady) or Flash.Off; returns the event id the control reply names. */
    public int flash(boolean on) {
        JsonObject data = new JsonObject();
        data.addProperty("mode", on ? "On" : "Off");
        return session.event(on ? "Flash.On" : "Flash.Off", data);
    }

    /** Sends ScanFrame.Requested with the given request; returns the event id the control reply names. */
    public int requestScanFrame(JsonObject request) {
        return session.event("ScanFrame.Requested", request);
    }

    /** The bodies the client sent to a destination (REST calls as "REST METHOD path"), oldest first. */
    public List<JsonElement> received(String destination) {
        List<JsonElement> bodies = new ArrayList<>();
        synchronized (received) {
            for (String[] message : received) {
                if (message[0] != null && message[0].equals(destination)) {
                    bodies.add(message[1].isEmpty() ? new JsonObject() : JsonParser.parseString(message[1]));
                }
            }
        }
        return bodies;
    }

    /** The data of the events the server sent under that name, oldest first. */
    public List<JsonElement> sent(String name) {
        return received("event " + name);
    }

    /** Runs the server until stopped: java ... IdentificationServer TOKEN; prints the base URL. */
    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(new IdentificationServer(args[0]).start());
        Thread.currentThread().join();
    }
}
