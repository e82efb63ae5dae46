/*
 * Supplies YuvImage.compressToJpeg on the JVM for tests that name this shadow in their @Config.
 * The real image, injected through @RealObject, provides the NV21 bytes and row width. Each luma
 * sample inside the requested rectangle is copied into a greyscale BufferedImage, and ImageIO then
 * writes that image as JPEG to the caller's stream. Chroma is never read.
 */
package com.pelnenor.ncheck.ui;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's NV21-to-JPEG codec, which Robolectric leaves out (YuvImage's native is a no-op there):
 * encodes the frame's luma plane as a greyscale JPEG.
 */
@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                // The luma plane is row-major with the full image width as stride. For rect.top
                // 10, rect.left 5 and width 640, output pixel (0,0) reads index 10*640+5 = 6405.
                // The & 0xff turns the signed byte into 0..255.
                int luma = real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff;
                image.getRaster().setSample(x, y, 0, luma);
            }
        }
        // ImageIO.write returns false when no writer exists for the format, and that boolean
        // becomes compressToJpeg's result.
        return ImageIO.write(image, "jpg", stream);
    }
}
