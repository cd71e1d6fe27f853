package eu.wellevex.sdklite.video.device;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * What the SDK tells the server about the phone.
 */
public final class DeviceInfo {

    private static final String VP8_MIME = "video/x-vnd.on2.vp8";

    private DeviceInfo() {
    }

    /**
     * Manufacturer and model, e.g. "Xiaomi Mi 9T".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * True when a hardware encoder for VP8, the call's video codec, exists. The platform's
     * software codecs (OMX.google.*, c2.android.*) do not count.
     */
    public static boolean isRTCHWSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = info.getName();
            if (!info.isEncoder() || name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (VP8_MIME.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
