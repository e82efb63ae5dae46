package com.quatanex.btsdk;

import android.graphics.Bitmap;

import com.quatanex.wsqlib.wsqInterface;

import java.nio.ByteBuffer;

/**
 * Holds one captured finger image as 8-bit grayscale pixels and lazily produces Bitmap and WSQ
 * forms of it. Each instance holds its own pixel buffer in mImageData.
 */
public class FingerImage 
{
	/**
	 * Status codes sent as single bytes. The values match the private byte constants below, for
	 * example 0x5A for a finger not on the sensor.
	 */
	public enum ImageCaptureStatus
	{
		
		GRABIMAGE_FAILED((byte) 0x5B),
		SENSOR_NO_POWER((byte) 92),
		FINGER_NOT_ON_SENSOR((byte) 0x5A),
		CAPTURING_ASYNC ((byte) 0x61), ///< This is returned if an asynchronous capture is in progress
		IMAGE_CAPTURED((byte) 0x62), ///< The capture operation has completed and image can be accessed at this point
		ERROR_UNKNOWN ((byte) 0x63), ///< An unknown error occured
		INVALID_CALLBACK_PROVIDED ((byte) 0x64), ///< User provided a null value as callback
	    FINGERIMAGE_TIMEDOUT((byte) 0x65), ///< Operation timed out
	    ALREADY_CAPTURING ((byte) 0x66), ///< Already capturing a fingerimage
	    USER_CANCELED_CAPTURE((byte) 0x67), ///< User canceled the capture operation
	    COMPRESSING_WSQ ((byte) 0x69); ///< Compressing the image to WSQ

		public final byte errCode;       

	    private ImageCaptureStatus(byte s) {
	        errCode = s;
	    }
	    public byte GetValue() { return errCode; }
	}
	
private static final String TAG= "smufs.BTSDK.FingerImage";
	
	private static final byte SMUFS_ERROR_FINGER_NOT_PRESENT = (byte) 0x5A;
	private static final byte SMUFS_ERROR_GRAB_FAILED = (byte) 0x5B;
	
	private static final byte CAPTURINGASYNC = (byte) 0x61;///< This is returned if an asynchronous capture is in progress.
	private static final byte IMAGECAPTURED = (byte) 0x62;///< The capture operation has completed and image can be accessed at this point.
	private static final byte STATUSUNKNOWN = (byte) 0x63;///< An unknown error occured.
	private static final byte INVALIDCALLBACK = (byte) 0x64;///< User provided a null value as callback.
	private static final byte FINGERIMAGETIMEDOUT = (byte) 0x65; ///< Operation timed out.
	private static final byte ALREADYCAPTURING = (byte) 0x66; ///< Already capturing a fingerimage.
	private static final byte USERCANCELEDCAPTURE = (byte) 0x67; ///< User canceled the capture operation
	private static final byte COMPRESSINGWSQ = (byte) 0x69; ///< Compressing the image to WSQ.
	
	private static int ImageHeight = 360;
	private static int ImageWidth = 256;
	/**
	 * One byte per pixel: 256 * 360 = 92160 bytes.
	 */
	private byte[] mImageData = new byte[ImageWidth*ImageHeight];
	private boolean m_isValidImage = false;
	private byte[] wsqImagedata = null;
	private wsqInterface wsq = new wsqInterface();
	
	public ImageCaptureStatus capture_Status = ImageCaptureStatus.ERROR_UNKNOWN; 
	
	protected FingerImage()
	{
		m_isValidImage = false;
	}
	
	/**
	 * Expands each gray byte into four bytes: three equal color bytes and an alpha byte of 0xFF,
	 * so each pixel is opaque. Because the three color bytes are equal, their order within the
	 * pixel does not matter. For 92160 pixels this gives 368640 bytes. If the source array is
	 * shorter than width * height, copyPixelsFromBuffer throws and the method returns null.
	 */
	private Bitmap ConvertGrayScaletoRGB(byte[] imageData,int width,int height)
	{
		Bitmap mBmp = null;
		byte[] disImgData = null;
		try
		{
			int src = 0;
			disImgData = new byte[imageData.length * 4];
			int j = 0;
			for(int i =0;i<imageData.length;i++)
			 {
				src = i;
				j=i*4;
				
				disImgData[j+2] = imageData[src];	
				disImgData[j+1] = imageData[src];	
				disImgData[j+0] = imageData[src];	
				disImgData[j+3] = (byte) 0xFF;	
			 }
			
			mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mBmp.copyPixelsFromBuffer(ByteBuffer.wrap(disImgData));
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "in ConvertGrayScaletoRGB exception,"+ex.getMessage()+"\n"+ex.getStackTrace().toString());
			return null;
		}
		return mBmp;
	}
	
	/**
	 * Returns the Image Height of the finger image captured from the scanner
	 * @return Image Height in pixels
	 */
	public int getImageHeight()
	{
		// Fixed to match ImageHeight. getWSQImage also uses this value as the encode height.
		return 360;
	}
	/**
	 * Returns the Image Width of the finger image captured from the scanner
	 * @return Image Width in pixels
	 */
	public int getImageWidth()
	{
		// Fixed to match ImageWidth. getWSQImage also uses this value as the encode width.
		return 256;
	}
	
	
	/**
	 * This API converts the Gray scale image into Bitmap format and returns to the calling application
	 * @return Bitmap of the finger image captured from the scanner
	 */
	public Bitmap getBitmapImage()
	{
		Bitmap mbmp = null;
		try
		{
			// Stays null until putImage or putWSQImage has succeeded.
			if(!m_isValidImage){
				return null;
			}
			else
			{
				mbmp = ConvertGrayScaletoRGB(mImageData,ImageWidth,ImageHeight);
			}
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "Exception in getBitmapImage\n" + ex.getStackTrace().toString());
		}
		return mbmp;
	}
	/**
	 * This API returns the GrayScale image data captured from the PCM FingerImage Scanner
	 * @return Gray Scale Image 
	 */
	public byte[] getGrayScaleImageData()
	{
		if(!m_isValidImage){
			return null;
		}
		
		if (mImageData != null) 
		{
			// Returns the internal buffer itself, so changes by the caller show up in later Bitmap
			// and WSQ results.
			return mImageData;
		} 
		else
		{
			return null;
		}
	}
	
	/**
	 * This API is used to check if the image captured from the scanner is valid or not
	 * @return returns true or false based on the Capture operation is performed successfully
	 */
	public boolean isValidImage()
	{
		return m_isValidImage;
	}
	
	/**
	 * This API copies the Gray Scale imageData to the mImageData array
	 * @param imageData array
	 * @param indexfrom Starting position of the imageData
	 * @param length end position of the imageData
	 */
	protected void putImage(byte[] imageData,int indexfrom,int length)
	{
		// length is an exclusive end index, not a count. For example, indexfrom=4 and length=92164
		// copies 92160 bytes. A shorter range overwrites only the start of the buffer.
		if(indexfrom >= length ){
			return;
		}
		int copyLength = length - indexfrom;
		try
		{
			if(copyLength > mImageData.length)
				return;
			SmufsLog.d(TAG, "Goimg to copy imager buffer, dstBufferSize="+mImageData.length+",srcBufferSize ="+imageData.length+",indexfrom="+indexfrom+",length="+length);
			System.arraycopy(imageData, indexfrom, mImageData, 0, copyLength);			
			// Set only after the copy finishes. If arraycopy throws, the flag keeps its earlier
			// value.
			m_isValidImage = true;
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "Exception in putImage"+ex.getMessage()+"\n" + ex.getStackTrace().toString());
		}
	}
	

		/**
		 * This API returns the image captured from the PCM FingerImage Scanner in WSQ format
		 * @return WSQ format of the finger image
		 */
	 
		public byte[] getWSQImage() 
		{
				byte[] WSQImageData = null;
				
				try
				{
					if(!m_isValidImage)
					{
						return WSQImageData;
					}
					
					// Reuses an encoding from an earlier call or from putWSQImage. The encode uses
					// 8 bits per pixel, 500 ppi and a bitrate of 2.25.
					if ((wsqImagedata != null)) /* Check, if image is already encoded to WSQ */
					{
						WSQImageData = wsqImagedata;
					} 
					else 
					{
						/* Encode the raw image to WSQ */
						wsqImagedata = wsq.wsqEncode(mImageData, getImageWidth(), getImageHeight(), 8,500, (float)2.25);
						// A null result is kept as null, so the next call tries to encode again.
						if(wsqImagedata != null)
						{
							WSQImageData = wsqImagedata;
						}
						else{
							WSQImageData = null;
						}
					}
				}
				catch(Exception ex)
				{
					SmufsLog.d(TAG, "Exception in getWSQImage\n" + ex.getStackTrace().toString());
				}
				return WSQImageData;
		}
		/**
		 * This API stores the WSQ imageData and decodes it into the mImageData array
		 * @param imageData array
		 * @param indexfrom Starting position of the imageData
		 * @param length end position of the imageData
		 */
		protected void putWSQImage(byte[] imageData,int indexfrom,int length) 
		{
			if(indexfrom >= length )
			{
				return;
			}
			int copyLength = length - indexfrom;
			try
			{
				if(copyLength > mImageData.length)
					return;
				
				wsqImagedata = new byte[copyLength];
				System.arraycopy(imageData, indexfrom, wsqImagedata, 0, copyLength);
				// The decoder returns a new array, and that array replaces this object's pixel
				// buffer. Its size comes from the WSQ stream, not from ImageWidth * ImageHeight.
				mImageData = wsq.wsqDecode(wsqImagedata);
				// A null decode clears the valid flag, so the getters return null afterwards.
				if(mImageData != null)
				{
					m_isValidImage = true;
				}
				else
				{
					m_isValidImage = false;
				}
			}
			catch(Exception ex)
			{
				SmufsLog.d(TAG, "Exception in putWSQImage"+ex.getMessage()+"\n" + ex.getStackTrace().toString());
				m_isValidImage = false;
			}
			
		}
		
}
