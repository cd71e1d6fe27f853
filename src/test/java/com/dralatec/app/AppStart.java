/*
 * Before the application exists, the constructor seeds the local key server, box, identification
 * server and vehicle, and publishes the server addresses as system properties. It then declares
 * the phone's features, swaps React's JavaScript executor for print, and launches the activity and
 * any started services. From then on, call turns a JSON line into a reflective @ReactMethod call,
 * and pump drives the main looper while real threads run. pump also connects the vehicle after a
 * keyless connect and plays parent to activities started for a result. All printed lines land in
 * the shared output list.
 */
package com.dralatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;

import com.callebex.keyserver.KeyServer;
import com.callebex.vehiclebox.VehicleBox;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.selralin.keyless.CarshareMessaging.KeylessToken;
import com.selralin.vehicle.ShadowVehicleGattServer;
import com.selralin.vehicle.VehicleDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.identification.IdentificationServer;

/**
 * Starts the app under Robolectric as Android does (the application and the launcher activity from
 * the manifest, then the service the application started) with the stand-in servers and devices on
 * this machine, and plays the JS side: each call goes to a @ReactMethod through the stand-in bridge,
 * and each callback invocation and emitted event is printed. main(file) reads the calls from a file,
 * one a line: module, method, JSON array of the arguments that are not callbacks; ${name} is replaced
 * by the value of a stand-in (see values).
 */
public class AppStart {
    static final String ACCESS_TOKEN = "device-token-1";
    static final String EID_TOKEN = "eid-token-1";
    static final String KEYLESS_SERVICE = "7D2EA28A-F7BD-485A-BD9D-92AD6ECFE93E";
    /**
     * serializeNulls keeps null arguments visible, as in the [null,"…"] answer of
     * accessDeviceToken.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Placeholders are replaced in insertion order by call before the arguments are parsed.
     */
    public final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Synchronized, so each append from print and each size read by pump and the tests is atomic.
     */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /**
     * The key server accepts only ACCESS_TOKEN as a device token.
     */
    public final KeyServer keyServer = new KeyServer(Collections.singletonList(ACCESS_TOKEN));
    public final IdentificationServer identificationServer = new IdentificationServer(EID_TOKEN);
    public final VehicleBox box;
    public final VehicleDevice vehicle = new VehicleDevice(KEYLESS_SERVICE);
    public final Activity activity;
    public final ReactContext reactContext;
    /**
     * Set by a SelralinBridge.connect call and consumed by pump once the vehicle device manages to
     * connect.
     */
    private boolean vehicleComesNear;
    /**
     * The one app activity currently started for a result, with the intent to answer it with.
     */
    private Activity child;
    private Intent childIntent;

    public AppStart() throws Exception {
        String address = "AA:BB:CC:DD:EE:01";
        // Key 7 is enabled on the server and key 8 is not, which the key tests rely on.
        long vehicleId = keyServer.addVehicle("VF1DRALATEC000001", address);
        keyServer.addKey(7, vehicleId, true);
        keyServer.addKey(8, vehicleId, false);
        // The server is started and its address published before the application is created below.
        System.setProperty("callebex.api.url", keyServer.start(0));
        box = new VehicleBox(address, "VF1DRALATEC000001");
        // The box accepts only key 7's tokens, so vehicle actions need key 7 to have been fetched.
        for (String token : keyServer.getTokens(7)) {
            box.addToken(token);
        }
        System.setProperty("eu.wellevex.endpoint", identificationServer.start());
        // The phone: Bluetooth LE on, a back and a front camera.
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        for (String feature : new String[] {PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_CAMERA_FRONT}) {
            shadowOf(packageManager).setSystemFeature(feature, true);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Ids 0 and 1 with facing equal to the id give a back and a front camera, each with one
        // 480p camcorder profile.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id;
            ShadowCamera.addCameraInfo(id, camera);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_480P, 2, 2, 2_000_000, 30, 640, 480, 3, 96_000, 44_100, 1));
        }
        // A P-256 EC pair: the vehicle is provisioned with the public half, and the keyless token
        // carries the private half.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        vehicle.provision("reservation-1", keys.getPublic());
        values.put("accessToken", ACCESS_TOKEN);
        values.put("eidToken", EID_TOKEN);
        // The keyless token is the serialized KeylessToken message in standard Base64.
        values.put("keylessToken", Base64.getEncoder().encodeToString(KeylessToken.newBuilder()
                .setBleServiceUuid(KEYLESS_SERVICE)
                .setReservationId("reservation-1")
                .setReservationPrivateKey(ByteString.copyFrom(keys.getPrivate().getEncoded()))
                .build().toByteArray()));

        ReactInstanceManager instanceManager =
                ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
        // Every native-to-JS call now prints as module.method plus arguments, which is how events
        // show up as RCTDeviceEventEmitter.emit lines.
        instanceManager.setJavaScriptExecutor((module, method, arguments) -> print(module + "." + method, arguments));
        // The launcher activity is resolved from the manifest and taken through setup, as Android
        // would start it.
        Intent launch = packageManager.getLaunchIntentForPackage(application.getPackageName());
        activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent started;
        // Services started while the activity set up are created and sent one start command each,
        // until none are left.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                    started).create().startCommand(0, 1);
        }
        reactContext = instanceManager.getCurrentReactContext();
        // Lets startup finish and its output settle before the first call.
        pump();
    }

    public void stop() throws Exception {
        System.clearProperty("callebex.api.url");
        System.clearProperty("eu.wellevex.endpoint");
        keyServer.stop();
        identificationServer.stop();
    }

    /**
     * A ReadableMap is turned into a HashMap first so Gson prints its entries; each line is the
     * caller plus one JSON array.
     */
    private void print(String from, Object[] arguments) {
        JsonArray json = new JsonArray();
        for (Object argument : arguments) {
            json.add(GSON.toJsonTree(argument instanceof ReadableMap ? ((ReadableMap) argument).toHashMap() : argument));
        }
        String line = from + " " + json;
        output.add(line);
        System.out.println(line);
    }

    /** Calls module.method as JS does: JSON arguments in order, a printing callback for each Callback. */
    public void call(String module, String methodName, String jsonArguments) throws Exception {
        System.out.println("> " + module + "." + methodName + " " + jsonArguments);
        // ${name} placeholders are replaced before parsing, so a value such as keylessToken
        // appears as a JSON string.
        for (Map.Entry<String, String> value : values.entrySet()) {
            jsonArguments = jsonArguments.replace("${" + value.getKey() + "}", value.getValue());
        }
        NativeModule nativeModule = reactContext.getNativeModule(module);
        // An empty argument string counts as no arguments.
        JsonArray json = JsonParser.parseString(jsonArguments.isEmpty() ? "[]" : jsonArguments).getAsJsonArray();
        // The first public method with this name and @ReactMethod is used; overloads are not told
        // apart.
        for (Method method : nativeModule.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] arguments = new Object[types.length];
            int next = 0;
            // Callbacks are numbered by their 1-based position among all parameters, and other
            // parameters take JSON elements in order. For a (String, Callback, Callback) method,
            // the string is json[0] and the callbacks print as #2 and #3.
            for (int i = 0; i < types.length; i++) {
                final String name = module + "." + methodName + "#" + (i + 1);
                arguments[i] = types[i] == Callback.class ? (Callback) args -> print(name, args)
                        : GSON.fromJson(json.get(next++), types[i]);
            }
            try {
                method.invoke(nativeModule, arguments);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the method becomes a "threw" line instead of failing
                // the caller.
                print(module + "." + methodName + " threw", new Object[] {e.getCause().toString()});
            }
            vehicleComesNear |= module.equals("SelralinBridge") && methodName.equals("connect");
            pump();
            return;
        }
        throw new IllegalArgumentException("No @ReactMethod " + module + "." + methodName);
    }

    /** Runs the main looper in step with the clock until the output has been quiet for a second with no activity of the app's own on top. */
    public void pump() throws Exception {
        // The loop stops after ten seconds at most. Otherwise it stops once a second passes with
        // no new output while no child activity is open.
        int seen = output.size();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10_000;
        while (System.currentTimeMillis() < end && (child != null || System.currentTimeMillis() - quietSince < 1000)) {
            // Twenty simulated milliseconds on the looper, then twenty real ones, so server and
            // Bluetooth threads keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (vehicleComesNear) {
                try {
                    // The device can only connect once the app advertises, and until then it
                    // throws IllegalStateException. It is retried each round, and the flag is
                    // cleared at the end so a later pump does not try again.
                    vehicle.connect();
                    vehicleComesNear = false;
                } catch (IllegalStateException notAdvertisedYet) {
                }
            }
            playTheSystem();
            Thread.sleep(20);
            if (output.size() != seen) {
                seen = output.size();
                quietSince = System.currentTimeMillis();
            }
        }
        vehicleComesNear = false;
    }

    /**
     * Starts the app's own activities that the app starts for a result, and hands their results back;
     * system screens (such as the Bluetooth request) have nobody to answer them here.
     */
    private void playTheSystem() throws ClassNotFoundException {
        // When the child finishes, its result code and intent go back to the parent under the
        // intent that started it.
        if (child != null && child.isFinishing()) {
            shadowOf(activity).receiveResult(childIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            child = null;
        }
        ShadowActivity.IntentForResult started;
        // Only one child runs at a time. Intents without a component, such as the Bluetooth enable
        // request, are only printed with their action and request code.
        while (child == null && (started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                print("nobody answers", new Object[] {started.intent.getAction(), started.requestCode});
            } else {
                childIntent = started.intent;
                child = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
            }
        }
    }

    /** Runs the start under Robolectric; the file of calls is in the system property app.calls. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = ShadowVehicleGattServer.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            AppStart app = new AppStart();
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("app.calls")))) {
                    // At most three fields: module, method, and the rest as the arguments. Lines
                    // with fewer than two fields, or starting with #, are skipped.
                    String[] call = line.trim().split("\\s+", 3);
                    if (call.length >= 2 && !call[0].startsWith("#")) {
                        // A line without arguments calls with "[]".
                        app.call(call[0], call[1], call.length == 3 ? call[2] : "[]");
                    }
                }
            } finally {
                // Servers are stopped even when a call throws.
                app.stop();
            }
        }
    }

    /**
     * args[0] is the calls file. The exit status is 0 only when the run succeeds, and failure
     * traces go to stderr.
     */
    public static void main(String[] args) {
        System.setProperty("app.calls", args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
