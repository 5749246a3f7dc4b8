package com.dalreren.privotia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales to the given height, keeping the aspect ratio. A null bitmap or a height of 0 or
     * less (a view not laid out yet) returns the bitmap as is.
     */
    public static Bitmap getResizedBitmapHeight(Bitmap bitmap, int height) {
        if (bitmap == null || height <= 0)
            return bitmap;
        int width = bitmap.getWidth() * height / bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps both sides at least
     * width by height.
     */
    public static Bitmap decodeBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
