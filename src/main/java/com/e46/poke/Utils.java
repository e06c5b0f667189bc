package com.e46.poke;

import android.graphics.Bitmap;

public class Utils {
    /**
     * Shrinks the bitmap by the given factor on both sides.
     */
    public static Bitmap downsizeBitmap(Bitmap image, int factor) {
        // Integer division: 1080 x 1920 with factor 4 gives 270 x 480. A factor of 0 throws, and
        // createScaledBitmap rejects a side that reaches 0.
        return Bitmap.createScaledBitmap(image, image.getWidth() / factor, image.getHeight() / factor, true);
    }
}
