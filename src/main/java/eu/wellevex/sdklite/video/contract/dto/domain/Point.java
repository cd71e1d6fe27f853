package eu.wellevex.sdklite.video.contract.dto.domain;

import lombok.Data;

/**
 * A corner of a Quad. Mutable, because Quad.mirror moves x in place.
 */
@Data
public final class Point {

    private int x;
    private int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
