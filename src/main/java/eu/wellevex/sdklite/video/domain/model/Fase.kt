package eu.wellevex.sdklite.video.domain.model

import eu.wellevex.sdklite.video.contract.control.Phase

/**
 * The scan-frame code's name for the phase; it is the same enum as Phase.
 */
typealias Fase = Phase
