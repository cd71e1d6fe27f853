/*
 * Copies each stored LogAction field by field into an SdkLogAction for upload, keeping the list's
 * order.
 */
package com.callebex.sdk.core.mapper;

import com.callebex.sdk.api.dto.request.SdkLogAction;
import com.callebex.sdk.database.LogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps stored rows to the objects sent to the key server.
 */
public final class DtoMapper {

    private DtoMapper() {
    }

    /**
     * The list must not be null, and an empty list yields an empty result.
     */
    public static List<SdkLogAction> toLogActionDtos(List<LogAction> logActions) {
        List<SdkLogAction> dtos = new ArrayList<>();
        for (LogAction logAction : logActions) {
            SdkLogAction dto = new SdkLogAction();
            // Converts the Date to epoch milliseconds with getTime. A missing date stays null
            // instead of becoming 0.
            dto.setDate(logAction.getDate() == null ? null : logAction.getDate().getTime());
            dto.setOtaId(logAction.getOtaId());
            dto.setKeyId(logAction.getKeyId());
            dto.setSource(logAction.getSource());
            dto.setMethod(logAction.getMethod());
            dto.setDetail(logAction.getDetail());
            dto.setResult(logAction.getResult());
            dto.setSuccess(logAction.getSuccess());
            dtos.add(dto);
        }
        return dtos;
    }
}
