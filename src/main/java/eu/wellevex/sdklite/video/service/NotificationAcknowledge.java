/*
 * Runnable that hands its stored data string to the subclass's ack method.
 */
package eu.wellevex.sdklite.video.service;

import lombok.Data;

@Data
public abstract class NotificationAcknowledge implements Runnable {

    private String data;

    @Override
    public void run() {
        ack(data);
    }

    public abstract void ack(String data);
}
