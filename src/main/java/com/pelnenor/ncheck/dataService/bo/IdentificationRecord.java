/*
 * Maps an identification record to and from XML, keeping the identification value and the image as
 * Base64 text that the byte-array accessors encode and decode through Android's Base64.
 */
package com.pelnenor.ncheck.dataService.bo;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "IdentificationRecord", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "Id", "IdType", "IdentificationValue", "Image", "UserId" })
public class IdentificationRecord {
	
	// Starts at -1 and keeps that value until the XML or setId supplies another.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private long Id = -1;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private IdentificationType IdType;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private String IdentificationValue;

	// IdentificationValue and Image hold Base64 text, and their getters return the decoded bytes
	// rather than this string.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private String Image;
	
	// An optional long that stays 0 when the element is absent.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private long UnidentifiedId;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private long UserId;

    /**
     * Gets value of id
     * @return value
     */
    public final long getId() {
        return Id;
    }

    /**
     * Gets value of idType
     * @return value
     */
    public final IdentificationType getIdType() {
        return IdType;
    }

    /**
     * Gets value of identificationValue
     * @return value
     */
    public final byte[] getIdentificationValue() {
        // Returns null when decoding throws, because the exception is swallowed, so callers cannot
        // tell a missing value from malformed text.
        byte[] res = null;
        try {res = Base64.decode(IdentificationValue, Base64.DEFAULT);}
        catch (Exception ignored) {}
		return res;
    }

	// Same decode-or-null handling as getIdentificationValue, applied to Image.
	public final byte[] getImage() {
        byte[] res = null;
        try {res = Base64.decode(Image, Base64.DEFAULT);}
        catch (Exception ignored) {}
        return res;
	}

	public long getUnidentifiedId() {
		return UnidentifiedId;
	}

    /**
     * Gets value of userId
     * @return value
     */
    public final long getUserId() {
        return UserId;
    }

    /**
     * Sets value of id
     * @param value value
     */
    public final void setId(long value) {
        Id = value;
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
    public final void setIdentificationValue(byte[] value) {
        // Encodes with the DEFAULT flag, whose output includes line breaks.
        IdentificationValue = Base64.encodeToString(value, Base64.DEFAULT);
    }

	public final void setImage(byte[] value) {
        // A null array sets Image to null instead of being passed to the encoder.
        Image = (value != null) ? Base64.encodeToString(value, Base64.DEFAULT) : null;
	}

	public void setUnidentifiedId(long unidentifiedId) {
		UnidentifiedId = unidentifiedId;
	}

    /**
     * Sets value of userId
     * @param value value
     */
    public final void setUserId(long value) {
        UserId = value;
    }
}
