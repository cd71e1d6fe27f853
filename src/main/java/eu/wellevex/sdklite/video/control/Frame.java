package eu.wellevex.sdklite.video.control;

import eu.wellevex.sdklite.video.contract.control.FrameType;

import lombok.Data;

/**
 * One JPEG frame of the adhoc stream. Only the type changes after it is built: the Consumer
 * promotes or demotes it while ordering the queue.
 */
@Data
public class Frame {

    private final int index;
    private final byte[] data;
    private final int width;
    private final int height;
    private FrameType frameType;

    public Frame(int index, byte[] data, int width, int height, FrameType frameType) {
        this.index = index;
        this.data = data;
        this.width = width;
        this.height = height;
        this.frameType = frameType;
    }
}
