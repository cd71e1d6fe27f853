package eu.wellevex.sdklite.video.domain;

import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import eu.wellevex.sdklite.video.domain.model.Size;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The camera the engine scans and streams with. A Java interface, so Kotlin callers read
 * getPreviewSize() as the previewSize property while implementations override the function.
 */
public interface ICamera {

    void startPreview();

    Single<PreviewImage> takePreview();

    Single<PictureImage> takePicture();

    Completable switchCamera(CameraSide cameraSide);

    Size getPreviewSize();
}
