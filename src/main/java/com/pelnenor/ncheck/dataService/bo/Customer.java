/*
 * Holds a customer record that the Simple XML framework maps to and from a Customer element in the
 * NCheck.Core.Model namespace, with SystemId taken from the customerwise base class. The logo
 * travels as Base64 text: setLogo encodes the bytes into the field, and getLogo decodes them again
 * on every call.
 */
package com.pelnenor.ncheck.dataService.bo;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * strict = false makes deserialization skip any incoming elements this class does not declare.
 */
@Root(name = "Customer", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"SystemId", "CustomerId", "Description", "Name"})
public class Customer extends NCheckCustomerwiseEntity {
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Logo;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Name;

	public Customer() {
	}

	public long getCustomerId()
	{
		return CustomerId;
	}

	public String getDescription()
	{
		return Description;
	}

	public byte[] getLogo()
	{
		try {
			byte[] logoBytes = null;
			// With no stored text the method returns null; otherwise each call decodes into a new
			// array.
			if (Logo != null) {
				logoBytes = Base64.decode(Logo, Base64.DEFAULT);
			}
			return logoBytes;
		} catch (Exception ex) {
			// Undecodable logo data is treated as no logo
			return null;
		}
	}

	public String getName()
	{
		return Name;
	}

	public void setCustomerId(long customerId)
	{
		this.CustomerId = customerId;
	}

	public void setDescription(String description)
	{
		this.Description = description;
	}

	public void setLogo(byte[] logo)
	{
		// A null argument leaves any earlier logo in place rather than clearing it; Base64.DEFAULT
		// wraps long output into lines, which decoding with DEFAULT accepts.
		if (logo != null) {
			this.Logo = Base64.encodeToString(logo, Base64.DEFAULT);
		}
	}

	public void setName(String name)
	{
		this.Name = name;
	}

	@Override
	public String toString()
	{
		return "SystemId: " + getSystemId() + " \nCustomerId: " + CustomerId + " \nName: " + Name + " \nDescription: "
				+ Description;
	}
}
