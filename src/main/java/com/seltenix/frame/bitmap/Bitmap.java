/*
 * A single shared instance sets a given bitmap on an image view; getInstance returns that
 * instance.
 */
package com.seltenix.frame.bitmap;

import android.widget.ImageView;

/**
 * Shows bitmaps in image views.
 */
public class Bitmap {
    private static final Bitmap instance = new Bitmap();

    public static Bitmap getInstance() {
        return instance;
    }

    public void display(ImageView imageView, android.graphics.Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
