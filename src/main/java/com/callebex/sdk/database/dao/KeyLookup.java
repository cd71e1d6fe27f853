package com.callebex.sdk.database.dao;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;

/**
 * Finds stored keys and their tokens.
 */
public final class KeyLookup {
    private KeyLookup() {
    }

    /**
     * The oldest token of the key. With takeToken the token is spent: it leaves the store and goes with the
     * action. Without, it stays (e.g. for the box's address).
     */
    public static VirtualKey find(Key key, boolean takeToken) {
        if (key == null || key.getId() == null) {
            return null;
        }
        VirtualKey virtualKey = new Select().from(VirtualKey.class).where("Key = ?", key.getId()).orderBy("_id").executeSingle();
        if (takeToken && virtualKey != null) {
            virtualKey.delete();
        }
        return virtualKey;
    }

    /**
     * The stored key with this OTA id, or with this external id when the OTA id is null.
     */
    public static Key find(Long otaId, String extId) {
        if (otaId != null) {
            return new Select().from(Key.class).where("OtaId = ?", otaId).executeSingle();
        }
        return new Select().from(Key.class).where("ExtId = ?", extId).executeSingle();
    }

    public static Key findKey(Long otaId, String extId) {
        return find(otaId, extId);
    }
}
