package com.seltenix.frame.bitmap.utils;

import android.graphics.Bitmap;

public class BitmapHelper {
    /** A copy of bitmap with both sides multiplied by factor. */
    public static Bitmap scale(Bitmap bitmap, float factor) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                Math.round(bitmap.getHeight() * factor), true);
    }
}
