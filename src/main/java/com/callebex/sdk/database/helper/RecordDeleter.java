package com.callebex.sdk.database.helper;

import com.activeandroid.query.Delete;
import com.callebex.sdk.database.VirtualKey;

public final class RecordDeleter {
    private RecordDeleter() {
    }

    /**
     * Deletes the tokens of the key with this database id.
     */
    public static void deleteTokens(long keyDbId) {
        new Delete().from(VirtualKey.class).where("Key = ?", keyDbId).execute();
    }
}
