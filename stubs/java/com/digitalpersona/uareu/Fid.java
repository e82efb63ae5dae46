package com.digitalpersona.uareu;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's finger image (the SDK is not available): one view
 * of 8-bit gray pixels.
 */
public class Fid {
	public enum Format { ANSI_381_2004 }

	public static class Fiv {
		private final int width, height;
		private final byte[] data;

		Fiv(int width, int height, byte[] data) {
			this.width = width;
			this.height = height;
			this.data = data;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public byte[] getImageData() {
			return data;
		}
	}

	private final Fiv[] views;

	Fid(int width, int height, byte[] data) {
		views = new Fiv[] { new Fiv(width, height, data) };
	}

	public Fiv[] getViews() {
		return views;
	}
}
