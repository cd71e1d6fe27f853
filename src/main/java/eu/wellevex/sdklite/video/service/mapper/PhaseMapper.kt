package eu.wellevex.sdklite.video.service.mapper

import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.domain.model.Fase
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class PhaseMapper : Mapper<Phase, Fase>() {
    override fun map(model: Phase): Fase {
        // No else branch, so a new Phase value fails to compile until its Fase counterpart is
        // added here.
        return when (model) {
            Phase.FRONT -> Fase.FRONT
            Phase.BACK -> Fase.BACK
            Phase.FACE -> Fase.FACE
        }
    }

    override fun inverseMap(model: Fase): Phase {
        TODO("not implemented")
    }
}
