/*
 * Maps a geographic location to and from XML in the NCheck.Core.Model namespace through Simple XML
 * field annotations, with coordinates as floats, a restricted radius, and bypass and history
 * flags.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "GeoLocation", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "Address", "AllowBypass", "Alt", "Description", "IsFromHistory", "Lat", "LocationId", "Lon", "RestrictedRadius"})

public class GeoLocation {

	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Address;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean AllowBypass;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private float Alt;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;		
	
	// Serialization reads the field itself, so the accessor names isFromHistory and
	// setFromHistory, which drop the Is prefix, do not affect the XML element name.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private boolean IsFromHistory;
	
	// Float has a 24-bit significand, so near 60 degrees consecutive values are about 0.000004
	// apart and finer decimals are rounded.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private float Lat;	

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long LocationId;
	
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private float Lon;
	
	// An int that stays 0 when the element is absent, and nothing in this class applies it.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private int RestrictedRadius;
	
	public String getAddress() {
		return Address;
	}
	
	public float getAlt() {
		return Alt;
	}
	
	public String getDescription() {
		return Description;
	}
	
	public float getLat() {
		return Lat;
	}
	
	public long getLocationId() {
		return LocationId;
	}
	
	public float getLon() {
		return Lon;
	}
	
	public int getRestrictedRadius() {
		return RestrictedRadius;
	}
	
	public boolean isAllowBypass() {
		return AllowBypass;
	}

	public boolean isFromHistory() {
		return IsFromHistory;
	}
	
	public void setAddress(String address) {
		Address = address;
	}
	
	public void setAllowBypass(boolean allowBypass) {
		AllowBypass = allowBypass;
	}
	
	public void setAlt(float alt) {
		Alt = alt;
	}
	
	public void setDescription(String description) {
		Description = description;
	}
	
	public void setFromHistory(boolean value) {
		IsFromHistory = value;
	}
		
	public void setLat(float lat) {
		Lat = lat;
	}
	
	public void setLocationId(long locationId) {
		LocationId = locationId;
	}
	
	public void setLon(float lon) {
		Lon = lon;
	}
	
	public void setRestrictedRadius(int restrictedRadius) {
		RestrictedRadius = restrictedRadius;
	}
		
}
