/*
 * Probes the device cameras once and chooses preview, output and picture sizes for one back and
 * one front camera, stored as CameraData in a static map keyed by facing. init must run first, and
 * until then getCameraData returns null. init reads each camera's parameters, derives per-side
 * counts from camera indices, checks autofocus and then calls calculateSizes. calculateSizes picks
 * the narrowest back preview of at least 640 pixels whose ratio a back picture size shares and
 * that a front preview can match. setCameraSizes then derives a scaled output size through
 * calculateFormattedOutput and the largest picture size with the same ratio, and each unmet
 * requirement throws CameraRequerimentsException.
 */
package eu.wellevex.sdklite.video.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.exception.CameraRequerimentsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@SuppressWarnings("PMD")
public class CameraHelper {

    public enum Side {FRONT, BACK}

    /**
     * Filled by init with one CameraData per facing; it is null until init, which getCameraData
     * checks.
     */
    private static Map<Side, CameraData> CAMERAS;

    public static Map<Side, Integer> NUM_SWITCH_TO_CHANGE_CAMERA = new HashMap<>();

    @SuppressWarnings("deprecation")
    public static void init(final Context context, int minimumWidth, Size screenSize) {
        CAMERAS = new HashMap<>();
        Side side;

        // Index i holds the facing of camera i; it is used below to locate the first camera of
        // each facing.
        Side[] sides = new Side[Camera.getNumberOfCameras()];

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            side = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Side.FRONT : Side.BACK;
            sides[i] = side;
            // Each camera is opened only long enough to copy its parameters and is then released.
            // Camera.open throws a RuntimeException if a camera cannot be opened, which leaves
            // init unfinished.
            Camera camera = Camera.open(i);
            Camera.Parameters parameters = camera.getParameters();
            camera.release();

            CameraData cameraData = new CameraData(i, side, parameters);
            // With several cameras of one facing, the later one replaces the earlier entry, so
            // CAMERAS keeps the highest-numbered camera per facing while the counts below use the
            // lowest.
            CAMERAS.put(side, cameraData);
        }

        // Stays 0 when there is no back camera; front below works the same way.
        int back = 0;

        for (int i = 0; i < sides.length; i++) {
            if (sides[i] == Side.BACK) {
                back = i;
                break;
            }
        }

        int front = 0;

        for (int i = 0; i < sides.length; i++) {
            if (sides[i] == Side.FRONT) {
                front = i;
                break;
            }
        }

        // Example with sides BACK, FRONT, BACK: back is 0 and front is 1, so FRONT maps to 1 and
        // BACK to 3 - 1 = 2. With FRONT, BACK the else branch gives BACK 1 and FRONT 2 - 1 = 1.
        if (front > back) {
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.FRONT, front - back);
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.BACK, sides.length - front);
        } else {
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.BACK, back - front);
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.FRONT, sides.length - back);
        }

        // Autofocus is checked before sizes, so a device without it fails with that message even
        // if it also lacks a front or back camera.
        checkAutofocus(context);
        calculateSizes(minimumWidth, screenSize);
    }

    /**
     * Serves as the minimum preview width for both cameras, as the reference width for output
     * scaling and as the minimum front picture width.
     */
    private final static int MINIMUM_VIDEO_WIDTH = 640;

    /**
     * Candidate sets are sorted by ascending width, so the loop below settles on the narrowest
     * back preview that passes both checks.
     */
    private static void calculateSizes(int minimumPictureWidth, Size screenSize) {
        CameraData backCamera = CAMERAS.get(Side.BACK);
        CameraData frontCamera = CAMERAS.get(Side.FRONT);

        if (backCamera == null || frontCamera == null) {
            throw new CameraRequerimentsException("There are not two cameras (front and back)");
        }

        Set<CameraResolution> valuesBack = findMinSupportedSizes(
                backCamera.getParameters().getSupportedPreviewSizes(), screenSize,
                MINIMUM_VIDEO_WIDTH);

        Set<CameraResolution> valuesFront = findMinSupportedSizes(
                frontCamera.getParameters().getSupportedPreviewSizes(), screenSize,
                MINIMUM_VIDEO_WIDTH);

        Set<CameraResolution> pictureSizes = findMinSupportedSizes(
                backCamera.getParameters().getSupportedPictureSizes(), screenSize,
                minimumPictureWidth);

        CameraResolution commonPreviewSize = null;
        CameraResolution backPreviewSize = null;
        // These are the ratios of back picture sizes at least minimumPictureWidth wide; a back
        // preview is accepted only if its ratio matches one of them exactly as a float.
        Set<Float> aspectRatiosPictures = calculateRatios(pictureSizes);

        Iterator<CameraResolution> iterator = valuesBack.iterator();

        boolean foundCommon = false;

        while (!foundCommon && iterator.hasNext()) {
            backPreviewSize = iterator.next();

            if (aspectRatiosPictures == null
                    || aspectRatiosPictures.contains(backPreviewSize.aspectRatio)) {
                // contains compares through the TreeSet comparator, so it matches a front size
                // with the same width and the same aspectDiff rather than an equal Camera.Size
                // object.
                if (valuesFront.contains(backPreviewSize)) {
                    commonPreviewSize = backPreviewSize;
                    foundCommon = true;
                } else {
                    // Otherwise the first front preview in the set's order with exactly the same
                    // float ratio is taken, whatever its width.
                    commonPreviewSize = findFrontPreview(backPreviewSize.aspectRatio,
                            valuesFront);
                    foundCommon = commonPreviewSize != null;
                }
            }
        }

        // If no candidate matched, backPreviewSize holds the last one tried but commonPreviewSize
        // is null, so both the empty case and the no-match case throw here.
        if (backPreviewSize == null || commonPreviewSize == null) {
            throw new CameraRequerimentsException(
                    "There are not valid preview sizes for both cameras");
        }

        // The back picture must be at least minimumPictureWidth wide, while the front one only
        // needs MINIMUM_VIDEO_WIDTH.
        setCameraSizes(backCamera, backPreviewSize.size, MINIMUM_VIDEO_WIDTH, minimumPictureWidth);
        setCameraSizes(frontCamera, commonPreviewSize.size, MINIMUM_VIDEO_WIDTH,
                MINIMUM_VIDEO_WIDTH);
    }

    private static void checkAutofocus(Context context) {
        // The back camera's focus modes are consulted only when the system does not report the
        // autofocus feature; in that case a missing back camera also fails.
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            CameraData back = CAMERAS.get(Side.BACK);

            List<String> modes = back != null ? back.getParameters().getSupportedFocusModes() : null;

            if (!(modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))) {
                throw new CameraRequerimentsException("Autofocus is not available");
            }
        }
    }

    private static Set<Float> calculateRatios(Set<CameraResolution> sizes) {
        Set<Float> aspectRatios = new HashSet<>();

        // The result is never null, and an empty input gives an empty set.
        for (CameraResolution value : sizes) {
            aspectRatios.add(aspectRatio(value.size));
        }

        return aspectRatios;
    }

    private static float aspectRatio(Camera.Size size) {
        // The float cast avoids integer division; for example, 1280x720 gives about 1.778.
        return (float) size.width / size.height;
    }

    private static CameraResolution findFrontPreview(float aspectRatio,
            Set<CameraResolution> frontPreviews) {
        CameraResolution value;
        boolean found = false;
        Iterator<CameraResolution> iterator = frontPreviews.iterator();
        CameraResolution frontPreviewSize = null;

        while (!found && iterator.hasNext()) {
            value = iterator.next();

            // This is exact float equality: 1280x720 and 1920x1080 match because both divide to
            // the same float, but close yet different ratios do not.
            if (aspectRatio == value.aspectRatio) {
                frontPreviewSize = value;
                found = true;
            }
        }

        return frontPreviewSize;
    }

    private static void setCameraSizes(CameraData camera, Camera.Size previewSize, int screenWidth,
            int minimumPictureWidth) {
        //Initialize
        camera.setPreviewSize(previewSize);
        // Example: a 1280x720 preview against screenWidth 640 gives resizeFactor 2 and
        // screenHeight 360, so the output target is 640x360.
        float resizeFactor = (float) previewSize.width / screenWidth;
        int screenHeight = (int) (previewSize.height / resizeFactor);
        camera.setOutputSize(
                calculateFormattedOutput(previewSize.width, previewSize.height, screenWidth,
                        screenHeight));

        //Pick a picture size with the preview aspect ratio and the minimum width
        float aspectRatio = aspectRatio(previewSize);

        // Picture sizes come from this camera's own parameters, so the front camera is matched
        // against its own list and not the back camera's.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

        List<Camera.Size> validSizes = new ArrayList<>();

        for (Camera.Size tmpSize : sizes) {
            boolean validWidth = tmpSize.width >= minimumPictureWidth;

            if (validWidth && aspectRatio(tmpSize) == aspectRatio) {
                validSizes.add(tmpSize);
            }
        }

        // Takes the largest width, then the largest height, among sizes at least
        // minimumPictureWidth wide with exactly the preview's ratio.
        Camera.Size pictureSize = findMaxSupportedSize(validSizes);

        if (pictureSize == null) {
            throw new CameraRequerimentsException(
                    "Unable to find picture size with same aspect ratio");
        }

        // The chosen picture must be at least as wide as the preview.
        if (previewSize.width > pictureSize.width) {
            throw new CameraRequerimentsException("Unable to find picture size with required width");
        }

        camera.setPictureSize(pictureSize);
    }

    /**
     * Returns null before init has run or when no camera of that facing was found.
     */
    public static CameraData getCameraData(Side side) {
        if (CAMERAS == null) {
            return null;
        }

        return CAMERAS.get(side);
    }

    /**
     * Keeps sizes at least minimumVideoWidth wide, ordered by width and then by how close their
     * ratio is to the screen's. Sizes with equal width and equal aspectDiff compare as equal, so
     * only the first one is kept. Example with a 1920x1080 screen: 1280x720 (diff 0) sorts before
     * 1280x960 (diff about 0.444).
     */
    private static Set<CameraResolution> findMinSupportedSizes(List<Camera.Size> previewSizes,
            Size screenSize, int minimumVideoWidth) {

        float deviceAspect = (float) screenSize.getWidth() / screenSize.getHeight();

        Set<CameraResolution> possibleValues = new TreeSet<>(
                (CameraResolution s1, CameraResolution s2) -> {
                    int integerCompare = Integer.compare(s1.size.width, s2.size.width);

                    return integerCompare == 0 ? Float.compare(s1.aspectDiff, s2.aspectDiff)
                            : integerCompare;
                });

        for (Camera.Size size : previewSizes) {
            if (size.width >= minimumVideoWidth) {
                float previewAspectRatio = aspectRatio(size);

                float aspectDiff = Math.abs(deviceAspect - previewAspectRatio);
                possibleValues.add(new CameraResolution(size, previewAspectRatio, aspectDiff));
            }
        }

        return possibleValues;
    }

    private static boolean isOutputVisibleInScreen(Size screenSize, Camera.Size size,
            int screenWidth) {
        float deviceAspect = (float) screenSize.getWidth() / screenSize.getHeight();
        float previewAspectRatio = (float) size.width / size.height;

        if (deviceAspect > previewAspectRatio) {

            float deviceHeight = screenSize.getWidth() / previewAspectRatio;
            float heightRatio = deviceHeight / screenSize.getHeight();

            int previewHeight = (int) (size.height / heightRatio);

            float resizeFactor = (float) size.width / screenWidth;
            float screenHeight = size.height / resizeFactor;

            return previewHeight >= screenHeight;
        } else if (deviceAspect < previewAspectRatio) {
            float deviceWidth = previewAspectRatio * screenSize.getHeight();
            float widthRatio = deviceWidth / screenSize.getWidth();

            int previewWidth = (int) (size.width / widthRatio);

            return previewWidth >= screenWidth;
        } else {
            return true;
        }
    }

    /**
     * Returns null for an empty list; otherwise it returns the widest size, with ties broken by
     * height.
     */
    private static Camera.Size findMaxSupportedSize(List<Camera.Size> sizes) {
        return !sizes.isEmpty() ? Collections.max(sizes, (Camera.Size s1, Camera.Size s2) -> {
            int widthCompare = Integer.compare(s1.width, s2.width);

            if (widthCompare == 0) {
                return Integer.compare(s1.height, s2.height);
            }

            return widthCompare;
        }) : null;
    }

    /**
     * Rounds n up to a multiple of expectedDivisor; if that would exceed max, it rounds max down
     * to one instead. For example, roundUp(1279, 4, 1280) is 1280 and roundUp(1281, 4, 1282) is
     * 1280.
     */
    private static int roundUp(int n,
            int expectedDivisor, int max) {
        int roundUp = (n + expectedDivisor - 1) / expectedDivisor * expectedDivisor;

        return roundUp > max ? max / expectedDivisor * expectedDivisor : roundUp;
    }

    /**
     * Tries linear scales 1/1, 3/4, 1/2, 3/8, 1/4 and so on, and keeps the one whose scaled pixel
     * count is closest to the destination area. The search stops after the first scale whose area
     * no longer exceeds the target, and if the stream already fits, the ratio stays 1/1.
     */
    private static Size calculateFormattedOutput(int streamWidth, int streamHeight,
            int destinationWidth, int destinationHeight) {
        int targetNumberOfPixels = destinationWidth * destinationHeight;
        int currentPixels = streamWidth * streamHeight;
        Fraction boundedRatio = new Fraction();
        Fraction tmpFraction = new Fraction();
        int minDiff = Integer.MAX_VALUE;

        // Trace for 1280x720 into 640x360 (target 230400, current 921600): 3/4 gives 518400 with
        // diff 288000, then 1/2 gives 230400 with diff 0 and becomes boundedRatio. The next pass
        // finds 230400 not above the target and stops.
        while (true) {
            int areaAfterApplyingTemRatio = tmpFraction.scalePixelCount(currentPixels);

            if (areaAfterApplyingTemRatio > targetNumberOfPixels) {
                // The numerator stays 1 or 3: 3/4 becomes 1/2 by dividing by 3 and 2, and 1/2
                // becomes 3/8 by multiplying by 3 and 4.
                if (tmpFraction.numerator % 3 == 0 && tmpFraction.denominator % 2 == 0) {
                    tmpFraction.numerator /= 3;
                    tmpFraction.denominator /= 2;
                } else {
                    tmpFraction.numerator *= 3;
                    tmpFraction.denominator *= 4;
                }

                areaAfterApplyingTemRatio = tmpFraction.scalePixelCount(currentPixels);

                if (areaAfterApplyingTemRatio <= currentPixels) {
                    int areaDiff = Math.abs(targetNumberOfPixels - areaAfterApplyingTemRatio);

                    if (areaDiff < minDiff) {
                        boundedRatio.numerator = tmpFraction.numerator;
                        boundedRatio.denominator = tmpFraction.denominator;
                        minDiff = areaDiff;
                    }
                }
            } else {
                break;
            }
        }

        float formatedRatio = (float) streamWidth / streamHeight;
        int inputOutputWidth =
                Math.min(streamWidth, (int) (streamHeight * formatedRatio));
        int inputOutputHeight =
                Math.min(streamHeight, (int) (streamWidth / formatedRatio));

        // Rounding to multiples of twice the denominator makes the division below exact and the
        // output dimensions even. For 1280x720 at 1/2, the sizes round to 1280 and 720, and the
        // output is 640x360.
        int validWidth =
                roundUp(inputOutputWidth, boundedRatio.denominator * 2, streamWidth);
        int validHeight =
                roundUp(inputOutputHeight, boundedRatio.denominator * 2, streamHeight);

        int outputWidth = validWidth / boundedRatio.denominator * boundedRatio.numerator;
        int outputHeight = validHeight / boundedRatio.denominator * boundedRatio.numerator;

        return new Size(outputWidth, outputHeight);
    }

    static class Fraction {

        int numerator = 1;
        int denominator = 1;

        /**
         * Scales an area by the square of the linear fraction; for example, 3/4 turns 921600 into
         * 518400. The product is computed in int before dividing.
         */
        int scalePixelCount(int pixels) {
            return numerator * numerator * pixels / (denominator * denominator);
        }
    }

    /**
     * A candidate size with its width-to-height ratio and its absolute distance from the screen
     * ratio, as set by findMinSupportedSizes.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class CameraResolution {

        Camera.Size size;
        float aspectRatio;
        float aspectDiff;
    }

    /**
     * Per-facing camera record in which id, side and parameters are fixed by init. previewSize,
     * outputSize and pictureSize are filled by setCameraSizes through the setters Lombok
     * generates.
     */
    @Data
    public static class CameraData {

        private final int id;

        private final Side side;

        private final Camera.Parameters parameters;

        private Size outputSize;

        public Camera.Size previewSize;

        public Camera.Size pictureSize;

        public CameraData(int id,
                Side side, Camera.Parameters parameters) {
            this.id = id;
            this.side = side;
            this.parameters = parameters;
        }
    }
}
