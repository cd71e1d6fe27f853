/*
 * Mutable Lombok holder for one domain Process, fully qualified to avoid clashing with
 * java.lang.Process.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoConnected {
    private eu.wellevex.sdklite.video.contract.dto.domain.Process process;
}
