package eu.wellevex.sdklite.video.contract.dto.domain;

/**
 * Verdict of a detection attempt. A value Gson does not know reads as null.
 */
public enum Fitness {
    Ok
}
