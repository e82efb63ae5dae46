/*
 * Decodes images into Bitmaps in one of two ways. A file is decoded at full size. JPEG bytes are
 * downscaled by a power of two, chosen from the bounds read in a first decoding pass.
 */
package com.pelnenor.ncheck.logging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    /**
     * Doubles the factor while both halved dimensions stay above the request. Example: 4000x3000
     * asked for 1000x750 gives halves of 2000x1500. Factor 2 gives 2000/2 = 1000, which is not
     * above 1000, so the result is 2 and the image decodes to 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeFile(String filePath) {
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(filePath, bitmapOptions);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Bitmap decodeSampled(byte[] jpegData, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
    }
}
