/*
 * Maps CameraSide to the Camera.CameraInfo facing constants, the Int form that NativeCameraImp
 * passes to Camera.open and Camera.getCameraInfo through its cameraSideMapper.
 */
package eu.wellevex.sdklite.video.simulatemodules.camera.model

import android.hardware.Camera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class CameraSideMapper : Mapper<CameraSide, Int>() {

    override fun map(model: CameraSide): Int {
        // The when has no else, so it must cover every CameraSide value.
        return when (model) {
            CameraSide.FRONT -> Camera.CameraInfo.CAMERA_FACING_FRONT
            CameraSide.BACK -> Camera.CameraInfo.CAMERA_FACING_BACK
        }
    }

    override fun inverseMap(model: Int): CameraSide {
        TODO("not implemented")
    }
}
