/*
 * Mutable frame-scan request: capture options, a region of interest, and a scan plan mapping names
 * to features with their own regions.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScanFrameRequested {
    /**
     * Lombok still exposes public accessors for these package-private fields.
     */
    boolean flash;
    boolean grayscale;
    int timeout;
    public int width;
    public int quality;
    public Roi roi;
    public Scan scan;

    /**
     * Value turns these public fields private and final, so they are set through the all-args
     * constructor.
     */
    @Value
    public static class Roi {
        /**
         * X.
         */
        public int x;
        /**
         * Y.
         */
        public int y;
        /**
         * Width.
         */
        public int width;
        /**
         * Height.
         */
        public int height;
    }

    @Value
    public static class Scan {
        public int interval;
        /**
         * Number of attempts to scan the features.
         */
        public int attempts;
        public Map<String, Feature> features;
    }

    @Value
    public static class Feature {
        public String type;
        public Roi roi;
    }
}
