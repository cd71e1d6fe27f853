/*
 * Callbacks for a video session: agent connection, session start, each phase's start, detections
 * and end, notifications, completion with a video id, and errors. The phase-starting and
 * phase-finished callbacks also receive a Runnable to run as acknowledgment.
 */
package eu.wellevex.sdklite.video.service;

import eu.wellevex.sdklite.video.contract.control.Phase;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;

public interface VideoListener {
    void onAgentConnecting();

    void onAgentConnected();

    void onPhaseStarting(Phase phase, Runnable ack);

    void onStarting();

    void onStarted(Quad illuminationSchema);

    void onPhaseStarted(Phase phase);

    void onDetection(Phase phase, Quad illuminationSchema);

    void onPhaseFinished(Phase phase, Runnable ack);

    void onNotification(Notification notification);

    void onCompleted(String videoId);

    void onError(String errorCode, String reason);
}
