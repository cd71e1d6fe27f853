package com.callebex.sdk.service;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.query.KeyQuery;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Marks the key with this OtaId as the only used key, then reports the result through the callback
 * if one was given.
 */
final class CalleBexService2$14 implements Runnable {

    final SwitchToKeyCallback callback;
    private CalleBexService2 owner;
    private OtaKey otaKey;


    CalleBexService2$14(CalleBexService2 owner, OtaKey key, SwitchToKeyCallback callback) {
        this.owner = owner;
        this.otaKey = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CalleBexService2.access$100(this.owner);
        Key key = KeyDao.findByOtaId(this.otaKey.getOtaId(), null);
        // A key that exists but is not enabled is handled like a missing one: key becomes null and
        // nothing is saved.
        if (key != null && key.isEnabled()) {
            // Only one key is marked as used at a time
            Key lastKey = KeyQuery.getUsedKey();
            if (lastKey != null) {
                lastKey.setUsed(false);
                lastKey.save();
            }

            key.setUsed(true);
            key.save();
        } else {
            key = null;
        }

        if (key == null) {
            OtaLogger.log(6, "CalleBexService", "Key has not been found or is not yet enabled!");
        } else {
            if (CalleBexService2.access$000(this.owner) != null) {
                CalleBexService2.access$200(this.owner);
            }

            CalleBexService2.access$300(this.owner, key);
        }

        // With no callback, no event is recorded and nothing is posted. The posted task gets a
        // null key when the lookup failed.
        if (this.callback != null) {
            CalleBexService2.access$400(this.owner, "switchToKey", "OtaId:" + this.otaKey.getOtaId(), CalleBexService2.EventSource.EXTERNAL, "onKeyUsed", "", CalleBexService2.access$000(this.owner) != null);

            CalleBexService2.access$500(this.owner).post(new CalleBexService2$14$5(this, key));
        }
    }
}
