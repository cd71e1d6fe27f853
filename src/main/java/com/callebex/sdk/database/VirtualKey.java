package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A token of a key: what the vehicle box accepts for one action, and the box's BLE address.
 */
@Getter
@Setter
@Table(name = "VirtualKey", id = "_id")
public class VirtualKey extends Model {
    @Column(name = "Key")
    private Key key;

    @Column(name = "Address")
    private String address;

    @Column(name = "Token")
    private String token;
}
