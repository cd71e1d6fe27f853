/*
 * Converts the domain CameraSide into the matching CameraHelper.Side, BACK to BACK and FRONT to
 * FRONT.
 */
package eu.wellevex.sdklite.video.service.mapper

import eu.wellevex.sdklite.video.camera.CameraHelper
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class HelperSideMapper : Mapper<CameraSide, CameraHelper.Side>() {
    override fun map(model: CameraSide): CameraHelper.Side {
        // The when is exhaustive over CameraSide, so adding a new side breaks compilation here.
        return when (model) {
            CameraSide.BACK -> CameraHelper.Side.BACK
            CameraSide.FRONT -> CameraHelper.Side.FRONT
        }
    }

    override fun inverseMap(model: CameraHelper.Side): CameraSide {
        TODO("not implemented")
    }
}
