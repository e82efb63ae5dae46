/*
 * Describes one captured image by kind, format, width, height and pixel bytes. A new frame starts
 * with kind 0, format 2, zero size and null pixels. setKindValue and setFormatValue mutate the
 * current enum objects in place, whereas setKind and setFormat replace the references. An object
 * handed to setKind or setFormat is therefore changed by later value setters. Pixels are stored
 * and returned by reference.
 */
package com.sollano.capture;

public class ImageFrame {

	private ImageKind kind;
	private ImageFormat format;
	private int width;
	private int height;
	private byte[] pixels;

	public ImageFrame() {
		kind = new ImageKind(0);
		format = new ImageFormat(2);
		width = 0;
		height = 0;
		pixels = null;

	}

	public ImageKind getKind() {
		return kind;
	}

	public void setKindValue(int kindValue) {
		kind.setValue(kindValue);
	}

	public void setFormat(ImageFormat format) {
		this.format = format;
	}

	public void setKind(ImageKind kind) {
		this.kind = kind;
	}

	public void setPixels(byte[] pixels) {
		this.pixels = pixels;
	}

	public ImageFormat getFormat() {
		return format;
	}

	public void setFormatValue(int formatValue) {
		format.setValue(formatValue);
	}

	public void setWidth(int width) {
		this.width = width;

	}

	public byte[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
        this.height = height;

    }

	public int getHeight() {
        return height;


    }

}
