package eu.wellevex.sdklite.video.contract.dto.domain;

import lombok.Data;

@Data
public final class Quad {


    private final Point p1;
    private final Point p2;
    private final Point p3;
    private final Point p4;

    public Quad(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    /**
     * left-right mirroring with a vertical axis
     *
     * @param xAxis twice the x coordinate of the vertical mirroring axis (e.g. the image width)
     *
     *         p1                       p2
     *          |---------------------|
     *          | SAMPLE              |
     *          |                     |
     *          | 01/02/2003          |
     *          |                     |
     *          |---------------------|
     *         p4                       p3
     *
     *                      xAxis
     *                        |
     *                        |
     *                        |
     *                        V
     *
     *         p1                        p2
     *          |---------------------|
     *          |              ELPMAS |
     *          |                     |
     *          |          3002/20/10 |
     *          |                     |
     *          |---------------------|
     *         p4                        p3
     */
    public void mirror(int xAxis) {
        // Both original x values are saved first, because p1 and p2 are overwritten before their
        // old values are read again. The points are changed in place, and y values are left as
        // they are.
        int p1X = p1.getX();
        int p2X = p2.getX();
        p1.setX(xAxis - p2X);
        p2.setX(xAxis - p1X);
        // p3 is assumed to share p2's x and p4 to share p1's x, so the sides stay vertical. With
        // xAxis 100, p1.x 10 and p2.x 60, the result is p1.x 40 and p2.x 90.
        p3.setX(xAxis - p1X);
        p4.setX(xAxis - p2X);
    }

    /**
     * Method to obtain the width of the quadrilateral
     * @return width
     */
    public int getWidth() { return p3.getX() - p1.getX(); }

    /**
     * Method to obtain the height of the quadrilateral
     * @return height
     */
    public int getHeight() { return p3.getY() - p1.getY(); }
}
