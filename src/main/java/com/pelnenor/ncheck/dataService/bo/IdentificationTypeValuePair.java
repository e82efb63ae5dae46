package com.pelnenor.ncheck.dataService.bo;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Each value is kept as Base64 text and exposed both raw, as a String, and decoded, as a byte[].
 */
@Root(name = "IdentificationTypeValuePair", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "IdType", "IdentificationValue", "ImageValue", "PeripheralId" })
public class IdentificationTypeValuePair {
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private IdentificationType IdType;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private String IdentificationValue;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private String ImageValue;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private long PeripheralId;
	
	// Has no XML annotation, so it is never serialized and does not survive a round trip through
	// XML.
	private Bitmap imageBitmap;

    /**
     * Gets value of idType
     * @return value
     */
    public final IdentificationType getIdType() {
        return IdType;
    }

    /**
     * Gets value of identificationData
     * @return value
     */
    public final byte[] getIdentificationData() {
    	// Null when IdentificationValue is unset or is not valid Base64, because decode exceptions
    	// are swallowed.
    	byte[] res = null;
        try {res = Base64.decode(IdentificationValue, Base64.DEFAULT);}
        catch (Exception ignored) {}
		return res;
    }

    /**
     * Gets value of identificationValue
     * @return value
     */
    public final String getIdentificationValue() {
        return IdentificationValue;
    }

    public Bitmap getImageBitmap() {
		return imageBitmap;
	}

    /**
     * Gets value of imageData
     * @return value
     */
	public final byte[] getImageData() {
    	// Same rule for ImageValue: null when it is unset or malformed.
    	byte[] res = null;
        try {res = Base64.decode(ImageValue, Base64.DEFAULT);}
        catch (Exception ignored) {}
		return res;
	}

    /**
     * Gets value of imageValue
     * @return value
     */
	public final String getImageValue() {
		return ImageValue;
	}

    /**
     * Gets value of peripheralId
     * @return value
     */
    public final long getPeripheralId() {
        return PeripheralId;
    }

    /**
     * Sets value of idType
     * @param value value
     */
    public final void setIdType(IdentificationType value) {
        IdType = value;
    }

    /**
     * Sets value of identificationValue
     * @param value value
     */
    public final void setIdentificationValue(String value) {
        // Stores the string as given. It must already be Base64 for getIdentificationData to
        // decode it.
        IdentificationValue = value;
    }

    /**
     * Sets value of identificationValue
     * @param value value
     */
    public final void setIdentificationValue(byte[] value) {
        IdentificationValue = Base64.encodeToString(value, Base64.DEFAULT);
    }

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

    /**
     * Sets value of imageValue
     * @param value value
     */
	public final void setImageValue(String value) {
		// Stored as given; getImageData decodes it only if it is valid Base64.
		ImageValue = value;
	}

    /**
     * Sets value of imageValue
     * @param value value
     */
	public final void setImageValue(byte[] value) {
		// Encodes with Base64.DEFAULT, the same flag getImageData decodes with.
		ImageValue = Base64.encodeToString(value, Base64.DEFAULT);
	}

    /**
     * Sets value of peripheralId
     * @param value value
     */
    public final void setPeripheralId(long value) {
        PeripheralId = value;
    }
}
