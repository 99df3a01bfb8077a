/*
 * Finds number plates in an Android bitmap and reads a plate colour value through native
 * OpenCV-based code. Both public methods load the native libraries on first use and copy the
 * bitmap into an OpenCV matrix. They pass the matrix's native address to a native method and
 * release the matrix afterwards. detect turns the flat integer array it gets back into four corner
 * points per plate, and those points can be passed to getNPColor.
 */
package me.vellafen.imagepicker;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class NumberPlateDetector {

    /**
     * Set once both libraries have loaded, so later calls skip System.loadLibrary.
     */
    private static boolean loadedSystemLibrary = false;
    private static void loadSystemLibrary() {
        if (loadedSystemLibrary) return;

        System.loadLibrary("opencv_java4");
        System.loadLibrary("vellafen");

        loadedSystemLibrary = true;
    }

    public static class Rect {
        public final PointF[] platePoints;
        Rect(PointF[] platePoints_) {
            platePoints = platePoints_;
        }
    }

    public static class Result {
        public final Rect[] rects;
        public Result(int capacity) {
            rects = new Rect[capacity];
        }
    }

    public static Result detect(String modelPath, Bitmap bitmap) {
        loadSystemLibrary();

        Mat mat = null;
        try {
            mat = new Mat();
            Utils.bitmapToMat(bitmap, mat);

            // The native side reads the image through this raw address, so mat must stay
            // unreleased until the call returns.
            int[] rects = detectImpl(modelPath, mat.getNativeObjAddr());

            if (rects == null) return null;

            // 16 values per detection; the four corner points start at offset 8
            int n = rects.length / 16;

            // n is truncated, so trailing values short of a full 16 are ignored; for example, 40
            // values give 2 detections. With no detections, null is returned rather than an empty
            // Result.
            if (n <= 0) return null;

            Result result = new Result(n);

            for (int i = 0; i < n; i++) {
                PointF[] platePoints = new PointF[4];

                for (int j = 0; j < 4; j++)
                {
                    // Corner j of detection i has x at i*16+8+j*2 and y at the next index; for
                    // example, i=1 and j=2 reads indices 28 and 29.
                    platePoints[j] = new PointF(rects[i*16+8+j*2], rects[i*16+8+j*2+1]);
                }

                result.rects[i] = new Rect(platePoints);
            }

            return result;
        }
        finally {
            if (mat != null) mat.release();
            System.gc();
        }
    }

    public static int[] getNPColor(Bitmap bitmap, PointF[] points) {
        loadSystemLibrary();

        // Only the first four points are used, and fewer than four returns null before any native
        // work.
        if (points == null || points.length < 4)
            return null;

        Mat mat = null;
        try {
            // The cast truncates each coordinate toward zero, so 12.7 becomes 12.
            int[] pointVal = {
                    (int)points[0].x,
                    (int)points[0].y,
                    (int)points[1].x,
                    (int)points[1].y,
                    (int)points[2].x,
                    (int)points[2].y,
                    (int)points[3].x,
                    (int)points[3].y
            };

            mat = new Mat();
            Utils.bitmapToMat(bitmap, mat);

            return getNPColorImpl(mat.getNativeObjAddr(), pointVal);
        }
        finally {
            if (mat != null) mat.release();
            System.gc();
        }
    }

    native private static int[] detectImpl(String modelPath, long matAddr);
    native private static int[] getNPColorImpl(long matAddr, int[] pointVal);
}
