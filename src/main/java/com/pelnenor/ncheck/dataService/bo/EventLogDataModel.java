/*
 * Carries an event log's image as Base64 text in XML, with byte-array helpers that encode and
 * decode through Android's Base64.
 */
package com.pelnenor.ncheck.dataService.bo;

import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "EventLogDataModel", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class EventLogDataModel {


	/**
	 * None of these elements has required = false, so Simple XML rejects input that lacks any of
	 * them.
	 */
	@Element(name = "EventLogDataId")
	private long EventLogDataId;
	
	@Element(name = "EventLogId")
	private long EventLogId;
	
	@Element(name = "Image")
	private String Image;

	public long getEventLogDataId() {
		return EventLogDataId;
	}

	public long getEventLogId() {
		return EventLogId;
	}

	public String getImage() {
		return Image;
	}
	
	/**
	 * Returns null when Image is null or when decoding throws, since the exception is swallowed.
	 */
	public byte[] getImageData() {
		byte[] result = null;
		try {
			if (Image != null) {
				result = Base64.decode(Image, Base64.DEFAULT);
			}
		} catch (Exception e) {}
		return result;
	}

	public void setEventLogDataId(long eventLogDataId) {
		EventLogDataId = eventLogDataId;
	}

	public void setEventLogId(long eventLogId) {
		EventLogId = eventLogId;
	}

	public void setImage(String image) {
		Image = image;
	}
	
	/**
	 * A null array leaves Image as it was instead of clearing it.
	 */
	public void setImage(byte[] image) {
		if (image != null) {
			Image = Base64.encodeToString(image, Base64.DEFAULT);
		}
	}
	
}
