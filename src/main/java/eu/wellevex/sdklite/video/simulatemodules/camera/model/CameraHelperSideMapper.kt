/*
 * Maps the SDK's CameraSide one to one onto CameraHelper.Side, the value
 * CameraHelper.getCameraData takes to look up the preview and picture sizes that
 * NativeCameraImp.configure applies.
 */
package eu.wellevex.sdklite.video.simulatemodules.camera.model

import eu.wellevex.sdklite.video.camera.CameraHelper
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class CameraHelperSideMapper : Mapper<CameraSide, CameraHelper.Side>() {

    override fun map(model: CameraSide): CameraHelper.Side {
        // The when has no else, so it must cover every CameraSide value.
        return when (model) {
            CameraSide.FRONT -> CameraHelper.Side.FRONT
            CameraSide.BACK -> CameraHelper.Side.BACK
        }
    }

    override fun inverseMap(model: CameraHelper.Side): CameraSide {
        TODO("not implemented")
    }
}
