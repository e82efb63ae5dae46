/*
 * Maps an error modality record to and from XML under the NCheck.Core.Model namespace reference,
 * with every element optional. The two binary payloads travel as Base64 text: the setters encode
 * byte arrays with Android's Base64 and the getters decode them again. The time stamp goes through
 * DateUtils.
 */
package com.pelnenor.ncheck.dataService.bo;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(name = "ErrorModality", strict = false)
@Order(elements = { "CustomerId", "Data", "ErrorModalityId", "ImageData", "TimeStamp", "Type" })
public class ErrorModality {
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String Data;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long ErrorModalityId;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String ImageData;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private IdentificationType Type;

	public long getCustomerId() {
		return CustomerId;
	}

	// Decodes on each call and returns null if decoding throws. That covers text that is not valid
	// Base64 as well as a field that was never set, so a null result does not say which case
	// happened.
	public byte[] getData() {
		try {
			return Base64.decode(Data, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	public long getErrorModalityId() {
		return ErrorModalityId;
	}

	public byte[] getImageData() {
		try {
			return Base64.decode(ImageData, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public IdentificationType getType() {
		return Type;
	}

	public void setCustomerId(long CustomerId) {
		this.CustomerId = CustomerId;
	}

	// A null argument is ignored and leaves the previous text in place, so this setter cannot
	// clear the field. Bytes {1, 2, 3} are stored as "AQID" followed by a line break, since the
	// DEFAULT flag adds a line terminator.
	public void setData(byte[] Data) {
		if (Data != null)
			this.Data = Base64.encodeToString(Data, Base64.DEFAULT);
	}

	public void setErrorModalityId(long ErrorModalityId) {
		this.ErrorModalityId = ErrorModalityId;
	}

	public void setImageData(byte[] ImageData) {
		if (ImageData != null)
			this.ImageData = Base64.encodeToString(ImageData, Base64.DEFAULT);
	}

	public void setTimeStamp(Date TimeStamp) {
		this.TimeStamp = DateUtils.formatIso(TimeStamp);
	}

	public void setType(IdentificationType Type) {
		this.Type = Type;
	}

}
