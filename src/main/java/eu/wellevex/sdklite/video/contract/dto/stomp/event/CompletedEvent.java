/*
 * Event payload carrying only the identifier of a completed video.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Data;

@Data
public class CompletedEvent {

    public String videoId;
}
