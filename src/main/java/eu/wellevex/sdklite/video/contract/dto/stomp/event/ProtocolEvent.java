/*
 * Mutable Lombok event envelope; the short constructor takes only the name, and Lombok rejects a
 * null name everywhere.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class ProtocolEvent {
    private int id;
    @NonNull private String name;
    private long time;
    private boolean ack;
    private Object data;
}
