package eu.wellevex.sdklite.video.contract.control;

/**
 * The phases of a video identification, in the order they can run: document front, document
 * back, face.
 */
public enum Phase {
    FRONT, BACK, FACE
}
