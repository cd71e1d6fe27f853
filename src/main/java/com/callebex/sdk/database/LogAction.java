/*
 * Persisted record of one service call: its source, method, detail and result, the key and OTA ids
 * it concerned, and a SyncState that LogActionDao changes as the row moves toward the server.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.service.object.SyncState;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One call of the service, kept until the server has it.
 */
@Getter
@Setter
@Table(name = "LogAction", id = "_id")
public class LogAction extends Model {
    @Column(name = "SyncState")
    private SyncState syncState;

    @Column(name = "Date")
    private Date date;

    @Column(name = "OtaId")
    private String otaId;

    @Column(name = "KeyId")
    private Long keyId;

    @Column(name = "Source")
    private String source;

    @Column(name = "Method")
    private String method;

    @Column(name = "Detail")
    private String detail;

    @Column(name = "Result")
    private String result;

    /**
     * Boxed Boolean, so null, meaning not set, is distinct from false.
     */
    @Column(name = "Success")
    private Boolean success;
}
