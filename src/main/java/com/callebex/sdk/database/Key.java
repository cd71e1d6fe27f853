package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A key stored on the phone: its ids, whether the server enabled it, whether it is the one in use, and its vehicle.
 */
@Getter
@Setter
@Table(name = "Key", id = "_id")
public class Key extends Model {
    @Column(name = "OtaId")
    private Long otaId;

    @Column(name = "ExtId")
    private String extId;

    @Column(name = "KeyId")
    private Long keyId;

    @Column(name = "Enabled")
    private boolean enabled;

    @Column(name = "Used")
    private boolean used;

    @Column(name = "Vehicle")
    private Vehicle vehicle;

    /**
     * The key as the server knows it: its id is the server's key id.
     */
    public KeyInfo getKeyInfo() {
        return keyId == null ? null : new KeyInfo(keyId);
    }

    @Getter
    public static final class KeyInfo {
        private final Long id;

        KeyInfo(Long id) {
            this.id = id;
        }
    }
}
