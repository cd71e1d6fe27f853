package com.callebex.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.callebex.sdk.service.CalleBexService2;

import java.util.UUID;

/**
 * The SDK's session state, kept in the SDK's preferences so that every instance sees the same: whether a session
 * is open, its tokens, the network timeouts and the NFC and phone GPS switches.
 */
public class OtaSecurityManager {
    private static final String PREFERENCES = "OtaSecurityManager";
    private static final String AUTHENTICATED = "authenticated";
    private static final String ACCESS_DEVICE_TOKEN = "accessDeviceToken";
    private static final String DEVICE_TOKEN = "deviceToken";
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String KEY = "key";
    private static final String READ_TIMEOUT = "readTimeout";
    private static final String CONNECT_TIMEOUT = "connectTimeout";
    private static final String NFC = "nfc";
    private static final String PHONE_GPS = "phoneGps";

    private SharedPreferences preferences() {
        return CalleBexService2.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isAuthenticated() {
        return preferences().getBoolean(AUTHENTICATED, false);
    }

    /**
     * Closing the session also drops its tokens and the access device token, so a new one is generated.
     */
    public void setAuthenticated(boolean authenticated) {
        SharedPreferences.Editor editor = preferences().edit().putBoolean(AUTHENTICATED, authenticated);
        if (!authenticated) {
            editor.remove(SESSION_TOKEN).remove(ACCESS_DEVICE_TOKEN);
        }
        editor.apply();
    }

    /**
     * Identifies this device to the app's backend, which answers with the token that opens a session.
     */
    public synchronized String getAccessDeviceToken() {
        String token = preferences().getString(ACCESS_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences().edit().putString(ACCESS_DEVICE_TOKEN, token).apply();
        }
        return token;
    }

    public void storeDeviceToken(String deviceToken) {
        preferences().edit().putString(DEVICE_TOKEN, deviceToken).apply();
    }

    public String getSessionToken() {
        return preferences().getString(SESSION_TOKEN, null);
    }

    public String currentToken() {
        return getSessionToken();
    }

    public void setSessionToken(String sessionToken) {
        preferences().edit().putString(SESSION_TOKEN, sessionToken).apply();
    }

    /**
     * The key that reads the vehicle's data. No call stores one, so this is null; BleManager needs none.
     */
    public String getKey() {
        return preferences().getString(KEY, null);
    }

    /**
     * The app's key for the SDK, from the meta-data "com.callebex.sdk.APP_KEY" of the app's manifest.
     */
    public String getAppKey() {
        Context context = CalleBexService2.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.callebex.sdk.APP_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public long getReadTimeout(long defaultValue) {
        return preferences().getLong(READ_TIMEOUT, defaultValue);
    }

    public void setReadTimeout(long readTimeout) {
        preferences().edit().putLong(READ_TIMEOUT, readTimeout).apply();
    }

    public long getConnectTimeout(long defaultValue) {
        return preferences().getLong(CONNECT_TIMEOUT, defaultValue);
    }

    public void setConnectTimeout(long connectTimeout) {
        preferences().edit().putLong(CONNECT_TIMEOUT, connectTimeout).apply();
    }

    public void setNfc(boolean enabled) {
        preferences().edit().putBoolean(NFC, enabled).apply();
    }

    public boolean isNfcEnabled() {
        return preferences().getBoolean(NFC, false);
    }

    public void setPhoneGpsEnabled(boolean enabled) {
        preferences().edit().putBoolean(PHONE_GPS, enabled).apply();
    }
}
