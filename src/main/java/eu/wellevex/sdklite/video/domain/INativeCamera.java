package eu.wellevex.sdklite.video.domain;

import android.hardware.Camera;

import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.Size;

/**
 * Holds the platform camera. A Java interface, so Kotlin callers read getCamera() as the camera
 * property.
 */
public interface INativeCamera {

    /**
     * Opens the camera of that side, releasing one of the other side.
     */
    Camera getCamera(CameraSide cameraSide);

    Camera getCamera();

    Size getPreviewSize();

    int getRotationDegrees();
}
