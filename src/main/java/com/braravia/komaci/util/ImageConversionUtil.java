package com.braravia.komaci.util;

import android.graphics.Bitmap;

public class ImageConversionUtil {

    /**
     * Shrinks the bitmap so its longer side is at most maxImageSize, keeping the aspect ratio.
     * Example: 1400x700 with 700 gives 700x350. A bitmap already within the size is returned as it
     * is. filter is passed to Bitmap.createScaledBitmap.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter){
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if(ratio>=1){
            return realImage;
        }
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }
}
