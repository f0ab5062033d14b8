/*
 * Shrinks images in two steps. decodeFile reads only the image bounds, picks an inSampleSize from
 * them and decodes the reduced pixels. createScaledBitmap then draws a source rectangle into a
 * destination rectangle. CROP trims the source to the target aspect; FIT shrinks the destination
 * to the source aspect.
 */
package it.dortevio.mobile.lamiera.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes an image file with a sample size near the wanted size and scales a bitmap to fit inside
 * (FIT) or to fill (CROP) the wanted size, keeping its aspect ratio.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        Rect src = new Rect(0, 0, srcWidth, srcHeight);
        Rect dst = new Rect(0, 0, dstWidth, dstHeight);
        if (scalingLogic == ScalingLogic.CROP) {
            // Source 400x200 (aspect 2.0) to 100x100 (aspect 1.0): width = 200, left = 100, so src
            // becomes (100,0,300,200), the centred square.
            if (srcAspect > dstAspect) {
                int width = (int) (srcHeight * dstAspect);
                int left = (srcWidth - width) / 2;
                src.set(left, 0, left + width, srcHeight);
            } else {
                int height = (int) (srcWidth / dstAspect);
                int top = (srcHeight - height) / 2;
                src.set(0, top, srcWidth, top + height);
            }
        } else if (srcAspect > dstAspect) {
            // Source 400x200 fit into 100x100: dst becomes 100x50; max(1) keeps at least one
            // pixel.
            dst.set(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
        } else {
            dst.set(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        // The filter flag smooths the image while it is scaled.
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        boolean wider = (float) srcWidth / srcHeight > (float) dstWidth / dstHeight;
        // For FIT, a source wider than the target uses the width ratio; for CROP it uses the
        // height ratio. Example: 4000x2000 to 1000x1000 gives 4 for FIT and 2 for CROP. Integer
        // division rounds down, and max(1) gives 1 when the source is smaller than the target.
        int size = wider == (scalingLogic == ScalingLogic.FIT) ? srcWidth / dstWidth : srcHeight / dstHeight;
        return Math.max(1, size);
    }
}
