/*
 * Mutable Lombok holder for one Quad region; only a no-args constructor exists.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import eu.wellevex.sdklite.video.contract.dto.domain.Quad;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class VideoIDStarted {
    Quad roi;
}
