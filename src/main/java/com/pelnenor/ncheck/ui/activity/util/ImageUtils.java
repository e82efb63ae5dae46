/*
 * Turns camera output into NImage objects and adjusts bitmaps: shrinking by an integer factor,
 * rotating to the nearest quarter turn, and wrapping NV21 or 8-bit grayscale buffers.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageFormat;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.ncheck.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Scale down a given bitmap.
     *
     * @param image the bitmap to scale down
     * @return the bitmap after scaling down
     */
    public static Bitmap scaleDown(Bitmap image) {
        // The factor is the floor of the square root of the area over 640x480, so both sides
        // shrink equally: 2592x1944 gives sqrt(16.4) = 4.05, factor 4, result 648x486. When
        // scaled, the input is recycled and must not be used again; otherwise the same object is
        // returned.
        double scale = image.getWidth() * image.getHeight() / (640.0 * 480.0);
        scale = Math.sqrt(scale);
        int factor = (int) scale;
        AppLogger.logInfo(TAG, "Scaling:" + factor);
        if (factor > 1) {
            Bitmap scaledImage = Bitmap.createScaledBitmap(image, image.getWidth() / factor, image.getHeight() / factor, false);
            image.recycle();
            return scaledImage;
        }
        return image;
    }

    /**
     * Rotate an image by the multiple of 90 degrees nearest to the given angle.
     *
     * @param image The image to rotate
     * @param degrees The degrees to rotate by
     *
     */
    public static NImage rotateImage(NImage image, float degrees) {
        // Only negative angles are wrapped into 0 to 360, so -90 becomes 270.
        if (degrees < 0) {
            degrees = (degrees + 360f) % 360f;
        }
        // Within 45 degrees of zero, the input object is returned unrotated.
        if (((degrees >= 0) && (degrees < 45f)) || ((degrees > 315f) && (degrees <= 360.0f))) {
            return image;
        }
        NImageRotateFlipType rotateBy;
        // 45 to 135 maps to ROTATE_270, 135 to 225 to ROTATE_180 and the rest to ROTATE_90; 90
        // selects ROTATE_270 and 270 selects ROTATE_90.
        if ((degrees >= 45f) && (degrees < 135f)) {
            rotateBy = NImageRotateFlipType.ROTATE_270_FLIP_NONE;
        } else if (((degrees >= 135f) && (degrees <= 180f)) || ((degrees >= 180f) && (degrees < 225f))) {
            rotateBy = NImageRotateFlipType.ROTATE_180_FLIP_NONE;
        }  else {
            rotateBy = NImageRotateFlipType.ROTATE_90_FLIP_NONE;
        }
        AppLogger.logInfo(TAG, "Rotate flip by:" + rotateBy.name());
        return image.rotateFlip(rotateBy);
    }

    public static NImage yuvToImage(byte[] data, int width, int height) {
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        Rect rect = new Rect();
        rect.bottom = height;
        rect.top = 0;
        rect.left = 0;
        rect.right = width;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The rectangle spans the whole frame; the JPEG at quality 80 is decoded back into an
        // NImage, and null is returned on an IOException.
        yuv.compressToJpeg(rect, 80, out);
        NStream capturedStream = NStream.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
        try {
            return NImage.fromStream(capturedStream, NImageFormat.getJPEG());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public static NImage rawToImage(byte[] data, int width, int height) {
        // Uses the first width * height bytes as 8-bit grayscale with a row stride equal to width;
        // ByteBuffer.wrap throws if data is shorter.
        NBuffer buffer = NBuffer.fromByteBuffer(ByteBuffer.wrap(data, 0, width * height));
        return NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, width, height, width, buffer);
    }
}
