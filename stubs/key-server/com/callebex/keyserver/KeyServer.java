// Stand-in for the CalleBex key server (the real one cannot be had): a plain HTTP server on 127.0.0.1 with the
// endpoints com.callebex.sdk.api.Api calls, answering from its own state.
package com.callebex.keyserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the CalleBex key server, on 127.0.0.1: the REST endpoints com.callebex.sdk.api.Api
 * calls. It opens sessions for its known access device tokens, keeps keys per otaId with their
 * vehicle and virtual keys (get, create, update, enable, end, new tokens), hands out its RTC time for the
 * vehicle box's random, and keeps the log actions and vehicle syntheses it receives. Every answer comes from
 * this state. Run: java com.callebex.keyserver.KeyServer PORT ACCESS_TOKEN [OTA_ID,VIN,BLE_ADDRESS,ENABLED ...]
 */
public class KeyServer extends Dispatcher {

    // returnCode values of the SDK's ApiCode
    static final int ACCESS_DENIED = 1;
    static final int KEY_NOT_FOUND = 3;
    static final int KEY_ENDED = 4;
    static final int INVALID_REQUEST = 5;
    static final int TOKENS_PER_KEY = 3;

    private final MockWebServer server = new MockWebServer();
    private final Set<String> accessTokens;
    private final Set<String> sessions = new HashSet<>();
    private final Map<Long, JsonObject> keys = new LinkedHashMap<>();
    private final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Long, String> addresses = new HashMap<>();
    private final List<JsonObject> logActions = new ArrayList<>();
    private final List<JsonObject> syntheses = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    public KeyServer(Collection<String> accessTokens) {
        this.accessTokens = new HashSet<>(accessTokens);
        server.setDispatcher(this);
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL for the Api. */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Adds a vehicle whose box answers at this BLE address; returns its id. */
    public synchronized long addVehicle(String vin, String bleAddress) {
        long id = ids.incrementAndGet();
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("id", id);
        vehicle.addProperty("vin", vin);
        vehicles.put(id, vehicle);
        addresses.put(id, bleAddress);
        return id;
    }

    /** Adds a key on a vehicle; an enabled key gets its virtual keys at once. */
    public synchronized void addKey(long otaId, long vehicleId, boolean enabled) {
        JsonObject key = new JsonObject();
        key.addProperty("otaId", otaId);
        key.addProperty("keyId", ids.incrementAndGet());
        key.addProperty("enabled", false);
        key.addProperty("ended", false);
        key.add("vehicle", vehicles.get(vehicleId));
        key.add("virtualKeys", new JsonArray());
        keys.put(otaId, key);
        if (enabled) {
            enable(key);
        }
    }

    /** The tokens of the key's virtual keys, as the vehicle box must know them. */
    public synchronized List<String> getTokens(long otaId) {
        List<String> tokens = new ArrayList<>();
        for (JsonElement virtualKey : keys.get(otaId).getAsJsonArray("virtualKeys")) {
            tokens.add(virtualKey.getAsJsonObject().get("token").getAsString());
        }
        return tokens;
    }

    /** Log actions received so far. */
    public synchronized List<JsonObject> getLogActions() {
        return new ArrayList<>(logActions);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String method = request.getMethod();
        JsonObject body = null;
        if (request.getBodySize() > 0) {
            JsonElement parsed = JsonParser.parseString(request.getBody().readUtf8());
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
        if (path.size() < 2 || !"v1".equals(path.get(0))) {
            return error(404, INVALID_REQUEST);
        }
        String resource = path.get(1);
        if ("session".equals(resource) && "POST".equals(method)) {
            String deviceToken = body == null || !body.has("deviceToken") ? null : body.get("deviceToken").getAsString();
            if (!accessTokens.contains(deviceToken)) {
                return error(403, ACCESS_DENIED);
            }
            String session = hex(16);
            sessions.add(session);
            JsonObject answer = new JsonObject();
            answer.addProperty("sessionToken", session);
            return ok(answer);
        }
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !sessions.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return error(401, ACCESS_DENIED);
        }
        switch (resource) {
            case "keys":
                return keys(method, path, body);
            case "vehicles":
                return vehicles(url);
            case "rtc":
                return rtc(url);
            case "logs":
                return store(body, "actions", logActions);
            case "syntheses":
                return store(body, "syntheses", syntheses);
            default:
                return error(404, INVALID_REQUEST);
        }
    }

    private MockResponse keys(String method, List<String> path, JsonObject body) {
        if (path.size() == 2) {
            if ("GET".equals(method)) {
                JsonArray all = new JsonArray();
                for (JsonObject key : keys.values()) {
                    all.add(key);
                }
                return ok(all);
            }
            if (!"POST".equals(method)) {
                return error(404, INVALID_REQUEST);
            }
            // create: a new disabled key without a vehicle
            long otaId = body != null && body.has("otaId") ? body.get("otaId").getAsLong() : ids.incrementAndGet();
            if (keys.containsKey(otaId)) {
                return error(409, INVALID_REQUEST);
            }
            addKey(otaId, -1, false);
            return ok(keys.get(otaId));
        }
        JsonObject key;
        try {
            key = keys.get(Long.parseLong(path.get(2)));
        } catch (NumberFormatException e) {
            key = null;
        }
        if (key == null) {
            return error(404, KEY_NOT_FOUND);
        }
        String action = path.size() > 3 ? path.get(3) : "";
        if ("GET".equals(method)) {
            return ok(key);
        }
        if (key.get("ended").getAsBoolean()) {
            return error(409, KEY_ENDED);
        }
        switch (action) {
            case "":
                // update: the Api sends only the otaId, so the key stays as it is
                return ok(key);
            case "enable":
                enable(key);
                return ok(key);
            case "end":
                key.addProperty("ended", true);
                key.addProperty("enabled", false);
                key.add("virtualKeys", new JsonArray());
                return ok(key);
            case "tokens":
                addTokens(key);
                return ok(key);
            default:
                return error(404, INVALID_REQUEST);
        }
    }

    private void enable(JsonObject key) {
        key.addProperty("enabled", true);
        if (key.getAsJsonArray("virtualKeys").size() == 0) {
            addTokens(key);
        }
    }

    private void addTokens(JsonObject key) {
        JsonElement vehicle = key.get("vehicle");
        String address = vehicle.isJsonObject() ? addresses.get(vehicle.getAsJsonObject().get("id").getAsLong()) : null;
        for (int i = 0; i < TOKENS_PER_KEY; i++) {
            JsonObject virtualKey = new JsonObject();
            virtualKey.addProperty("address", address);
            virtualKey.addProperty("token", hex(16));
            key.getAsJsonArray("virtualKeys").add(virtualKey);
        }
    }

    private MockResponse vehicles(HttpUrl url) {
        List<JsonObject> all = new ArrayList<>(vehicles.values());
        int size = url.queryParameter("size") == null ? all.size() : Integer.parseInt(url.queryParameter("size"));
        int page = url.queryParameter("page") == null ? 0 : Integer.parseInt(url.queryParameter("page"));
        JsonArray answer = new JsonArray();
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            answer.add(all.get(i));
        }
        return ok(answer);
    }

    /**
     * The signed time the vehicle box takes: its epoch milliseconds as 16 hex digits followed by
     * the random the box issued, for a key this server knows.
     */
    private MockResponse rtc(HttpUrl url) {
        String keyInfoId = url.queryParameter("keyInfoId");
        String randomHex = url.queryParameter("random");
        boolean known = false;
        for (JsonObject key : keys.values()) {
            known |= key.get("keyId").getAsString().equals(keyInfoId);
        }
        if (!known || randomHex == null) {
            return error(404, KEY_NOT_FOUND);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("time", String.format("%016x", System.currentTimeMillis()) + randomHex);
        return ok(answer);
    }

    private MockResponse store(JsonObject body, String field, List<JsonObject> into) {
        if (body == null || !body.has(field) || !body.get(field).isJsonArray()) {
            return error(400, INVALID_REQUEST);
        }
        for (JsonElement element : body.getAsJsonArray(field)) {
            into.add(element.getAsJsonObject());
        }
        return new MockResponse().setResponseCode(200);
    }

    private static MockResponse ok(JsonElement answer) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(new Gson().toJson(answer));
    }

    private static MockResponse error(int status, int returnCode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", returnCode);
        return ok(answer).setResponseCode(status);
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return toHex(value);
    }

    private static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        KeyServer keyServer = new KeyServer(Arrays.asList(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] key = args[i].split(",", 4);
            keyServer.addKey(Long.parseLong(key[0]), keyServer.addVehicle(key[1], key[2]), Boolean.parseBoolean(key[3]));
        }
        System.out.println("Key server at " + keyServer.start(Integer.parseInt(args[0])));
    }
}
