package com.callebex.sdk.database.store;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;

/**
 * Finds the key in use.
 */
public final class ActiveKeyStore {
    private ActiveKeyStore() {
    }

    public static Key findUsedKey() {
        return new Select().from(Key.class).where("Used = ?", true).executeSingle();
    }

    /**
     * The key in use, when it is enabled.
     */
    public static Key findActive() {
        return new Select().from(Key.class).where("Used = ? AND Enabled = ?", true, true).executeSingle();
    }

    public static Key findByOtaId(Long otaId) {
        return new Select().from(Key.class).where("OtaId = ?", otaId).executeSingle();
    }
}
