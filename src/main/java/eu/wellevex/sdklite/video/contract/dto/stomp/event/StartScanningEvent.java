/*
 * Mutable Lombok holder carrying one Quad region of interest to scan.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import eu.wellevex.sdklite.video.contract.dto.domain.Quad;

import lombok.Data;

@Data
public class StartScanningEvent {
    private Quad roi;
}
