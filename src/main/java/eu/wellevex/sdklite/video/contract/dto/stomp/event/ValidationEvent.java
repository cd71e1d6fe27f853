/*
 * Immutable Lombok result telling whether a frame id passed validation, with reason.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Value;

@Value
public class ValidationEvent {
    public int frameId;
    public boolean valid;
    public String invalidationReason;
}
