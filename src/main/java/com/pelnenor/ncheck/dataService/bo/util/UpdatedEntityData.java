/*
 * Records which entity was updated, when, and a description, mapped by Simple XML as optional
 * elements. TimeStamp is stored as an ISO string and converted through DateUtils in its accessors.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "Description", "Entity", "TimeStamp" })
@Namespace(reference = "NCheck.Core.Model")
@Root(strict = false, name = "UpdatedEntityData")
public class UpdatedEntityData {
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private EntityEnum Entity;

	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;

	// The only read access to Entity, and it is private; its one use is in equals.
	private EntityEnum getEntity() {

		return Entity;

	}

	// Two records are equal when their Entity values match, even if Description and TimeStamp
	// differ, so a list lookup finds a record by entity kind alone.
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof UpdatedEntityData)) {
			return false;
		}
		return ((UpdatedEntityData) o).getEntity() == Entity;
	}

	public String getDescription() {
		return Description;
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	public void setDescription(String description) {
		Description = description;
	}

	public final void setEntity(EntityEnum entity) {
		Entity = entity;
	}

	public void setTimeStamp(Date timeStamp) {
		TimeStamp = DateUtils.formatIso(timeStamp);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Entity:");
		builder.append(Entity);
		builder.append("  TimeStamp:");
		builder.append(TimeStamp);
		builder.append("  Description:");
		builder.append(Description);
		return builder.toString();
	}
}
