/*
 * Immutable wrapper around one error string, made private and final by Lombok's @Value.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Value;

@Value
public class Error {

    String error;
}
