package eu.wellevex.sdklite.video.service.mapper

import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class PhaseMapper : Mapper<Phase, Phase>() {
    override fun map(model: Phase): Phase {
        // No else branch, so a new Phase value fails to compile until it is added here.
        return when (model) {
            Phase.FRONT -> Phase.FRONT
            Phase.BACK -> Phase.BACK
            Phase.FACE -> Phase.FACE
        }
    }

    override fun inverseMap(model: Phase): Phase {
        TODO("not implemented")
    }
}
