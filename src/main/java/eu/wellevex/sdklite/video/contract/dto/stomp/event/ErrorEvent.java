/*
 * Immutable event pairing an Error with a Notification, built through Lombok's all-arguments
 * constructor.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Value;

@Value
public class ErrorEvent {
    Error error;
    Notification notification;
}
