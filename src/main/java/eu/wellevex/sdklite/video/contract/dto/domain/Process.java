package eu.wellevex.sdklite.video.contract.dto.domain;

/**
 * Whether an agent takes part in the video. Callers write the name fully qualified, so it is not
 * taken for java.lang.Process.
 */
public enum Process {
    Attended, Unattended
}
