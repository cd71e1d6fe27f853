package com.callebex.sdk.service.api.enumerator;

/**
 * Error codes returned by the key server in the "returnCode" field of an error answer.
 */
public enum ApiCode {
    UNKNOWN_ERROR(0),
    ACCESS_DENIED(1),
    ERROR_INVALID_AUTH_API_KEY(2),
    KEY_NOT_FOUND(3),
    KEY_ENDED(4),
    INVALID_REQUEST(5);

    private final int returnCode;

    ApiCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * @return the code with this return code, UNKNOWN_ERROR when none matches
     */
    public static ApiCode fromReturnCode(int returnCode) {
        for (ApiCode code : values()) {
            if (code.returnCode == returnCode) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
