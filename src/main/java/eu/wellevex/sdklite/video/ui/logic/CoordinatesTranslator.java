/*
 * Maps a quad's corners from a source frame size onto a target area, scaling uniformly so the
 * source fills the target and centring it. Any overflow is split evenly into a zero or negative
 * offset. Each resizeQuad call builds one Translation and applies the same scale and offset to all
 * four corners; the mode only chooses which axis gets the offset.
 */
package eu.wellevex.sdklite.video.ui.logic;

import eu.wellevex.sdklite.video.contract.dto.domain.Point;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.domain.model.Size;
import lombok.Data;

public class CoordinatesTranslator {

    public enum TranslationMode {
        LANDSCAPE,
        PORTRAIT
    }

    @Data
    private static final class Translation {

        private final float ratio;
        private final float offsetX;
        private final float offsetY;

        private Translation(int widthTo, int heightTo, Size sizeFrom, TranslationMode mode) {

            float ratioFrom = (float) sizeFrom.getWidth() / (float) sizeFrom.getHeight();

            // A relatively wider target lets the width set the scale, so the scaled height
            // overflows; otherwise the height sets it and the width overflows. Example: source
            // 640x480 into 1920x1080 gives ratio 3, scaled height 1440, offset (1080 - 1440) / 2 =
            // -180, put on Y in LANDSCAPE and on X in PORTRAIT.
            if ((float) widthTo / heightTo > ratioFrom) {
                this.ratio = (float) widthTo / sizeFrom.getWidth();

                float offset = (heightTo - (sizeFrom.getHeight() * this.ratio)) / 2;

                this.offsetX = mode == TranslationMode.LANDSCAPE ? 0 : offset;
                this.offsetY = mode == TranslationMode.LANDSCAPE ? offset : 0;
            } else {
                this.ratio = (float) heightTo / sizeFrom.getHeight();

                float offset = (widthTo - (sizeFrom.getWidth() * this.ratio)) / 2;

                this.offsetX = mode == TranslationMode.LANDSCAPE ? offset : 0;
                this.offsetY = mode == TranslationMode.LANDSCAPE ? 0 : offset;
            }
        }
    }

    public static Quad resizeQuad(Quad quad, Size target, Size source, TranslationMode mode) {
        return resizeQuad(quad, target.getWidth(), target.getHeight(), source, mode);
    }

    private static Quad resizeQuad(Quad quad, int width, int height, Size size, TranslationMode mode) {

        Translation translation = new Translation(width, height, size, mode);

        return new Quad(resizePoint(quad.getP1(), translation),
                resizePoint(quad.getP2(), translation),
                resizePoint(quad.getP3(), translation),
                resizePoint(quad.getP4(), translation));
    }

    private static Point resizePoint(Point point, Translation translation) {
        // The int cast truncates toward zero; with the example above, LANDSCAPE maps (100, 100) to
        // (300, 120).
        return new Point((int) (point.getX() * translation.ratio + translation.offsetX), (int) (point.getY() * translation.ratio + translation.offsetY));
    }
}
