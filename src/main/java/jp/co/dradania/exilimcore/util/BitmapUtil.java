/*
 * Decodes an image file at a power-of-two sample size that keeps it at least as large as the given
 * limits while skipping pixels it does not need.
 */
package jp.co.dradania.exilimcore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * ビットマップユーティリティクラスです。
 */
public class BitmapUtil {

    public static Bitmap createBitmap(String imagePath, int widthLimit, int heightLimit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills options with the image dimensions and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        if (options.outWidth < widthLimit || options.outHeight < heightLimit) {
            return BitmapFactory.decodeFile(imagePath);
        }

        int imageSize, viewSize;
        if ((float) widthLimit / (float) options.outWidth
                > (float) heightLimit / (float) options.outHeight) {
            imageSize = options.outWidth;
            viewSize = widthLimit;
        } else {
            imageSize = options.outHeight;
            viewSize = heightLimit;
        }

        int scale = 1;
        // Example: 4000x3000 with limits 1000x1000 picks the height. The loop stops at scale 4,
        // giving 750, and halving to 2 decodes about 2000x1500.
        while (imageSize / scale > viewSize) {
            scale *= 2;
        }

        if (scale != 1) {
            scale /= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(imagePath, options);
    }

}
