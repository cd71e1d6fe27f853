package com.callebex.sdk.service.core.exception;

/**
 * Thrown by the service when it cannot serve a call, e.g. while the SDK is not authenticated.
 */
public class CoreException extends RuntimeException {
    public CoreException(String message) {
        super(message);
    }
}
