package com.callebex.sdk.service.api.enumerator;

/**
 * HTTP status of a key server answer. NO_RESPONSE is used when no answer arrived at all.
 */
public enum HttpStatus {
    NO_RESPONSE(0),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    /**
     * @return the status with this code, INTERNAL_SERVER_ERROR for any other code
     */
    public static HttpStatus fromCode(int code) {
        for (HttpStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return INTERNAL_SERVER_ERROR;
    }
}
