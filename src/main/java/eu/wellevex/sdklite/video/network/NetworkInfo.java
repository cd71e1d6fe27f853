package eu.wellevex.sdklite.video.network;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The phone's own address, reported in the user environment of VideoStart.
 */
public final class NetworkInfo {

    private final static String TAG = NetworkInfo.class.getName();

    private NetworkInfo() {
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is
     * none (Gson then leaves the field out).
     */
    public static String getNetworkAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "No network address", e);
        }
        return null;
    }
}
