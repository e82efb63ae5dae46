/*
 * Maps a named identification policy, a list of IdentificationType entries under a Name, to and
 * from XML, building on NCheckCustomerwiseEntity.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "IdPolicy", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "SystemId", "IdTypes", "Name" })
public class IdPolicy extends NCheckCustomerwiseEntity{
	
	// inline = false wraps the entries in an IdTypes element, and an absent list leaves the field
	// null.
	@ElementList(inline = false, required = false, type = IdentificationType.class)
	@Namespace(reference = "NCheck.Core.Model")
    private List<IdentificationType> IdTypes;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
    private String Name;

	@Override
	public boolean equals(Object o) {
		// Equality uses Name alone and handles null: two policies with the same Name, or both
		// without one, are equal whatever their IdTypes or inherited fields.
		if (o == null || !(o instanceof IdPolicy)) return false;
		IdPolicy idp = (IdPolicy)o;
		return Name == null ? idp.getName() == null : Name.equals(idp.getName());
	}
	
	public final List<IdentificationType> getIdTypes() {
		return IdTypes;
	}

	public final String getName() {
		return Name;
	}

	public final void setIdTypes(List<IdentificationType> idTypes) {
		IdTypes = idTypes;
	}

	public final void setName(String name) {
		Name = name;
	}
	
	@Override
	public String toString() {
		// Reports the list size as 0 when IdTypes is null.
		return "Name: " + Name + " Size: " + (IdTypes == null ? 0 : IdTypes.size());
	}
}
