/*
 * Unchecked exception whose only content is the message passed to it.
 */
package eu.wellevex.sdklite.video.exception;

public class CameraRequerimentsException extends RuntimeException {
    public CameraRequerimentsException(String message) {
        super(message);
    }
}
