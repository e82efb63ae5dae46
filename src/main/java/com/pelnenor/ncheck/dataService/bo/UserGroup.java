/*
 * Maps a customer-scoped user group to and from XML in the NCheck.Core.Model namespace, with a
 * role, descriptive text and five String and five long custom fields. As in User, created and
 * modified dates are stored as ISO strings and converted through DateUtils at each accessor. Most
 * accessors are final, so subclasses such as UserGroupWithTasks build on them without being able
 * to change them. The class declares no equals or hashCode of its own.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Sets the write order of child elements, beginning with the inherited SystemId; strict=false
 * makes the reader ignore unknown elements.
 */
@Order(elements = { "SystemId", "CreatedDate", "CustomerId", "Description", "LongField1", "LongField2", "LongField3", "LongField4", "LongField5", "ModifiedDate", "Name", "Role", "StringField1", "StringField2", "StringField3", "StringField4", "StringField5", "UserGroupId" })
@Namespace(reference = "NCheck.Core.Model")
@Root(name = "UserGroup", strict = false)
public class UserGroup extends NCheckCustomerwiseEntity {
	// Stored as ISO text; getCreatedDate and setCreatedDate convert it to and from Date.
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String CreatedDate;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long CustomerId;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Description;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LongField1;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LongField2;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LongField3;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LongField4;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long LongField5;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String ModifiedDate;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Name;
	// Optional: when the element is absent the reference stays null, so callers of getRole must
	// handle null.
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private UserGroupRole Role;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StringField1;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StringField2;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StringField3;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StringField4;
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StringField5;
	// Unlike User.UserId this id is optional, so a document without it yields a group whose id is
	// 0.
	@Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long UserGroupId;
	
	// Unlike most other accessors here this getter and its setter are not final, so a subclass may
	// override the created-date conversion.
	public Date getCreatedDate() {
        return DateUtils.parseIsoDateTime(CreatedDate);
    }
	// Final, like the remaining accessors, so the copy constructor in UserGroupWithTasks always
	// reads the values exactly as this class stores them.
	public final long getCustomerId() {
		return CustomerId;
	}
	public final String getDescription() {
		return Description;
	}
	public final long getLongField1() {
		return LongField1;
	}
	public final long getLongField2() {
		return LongField2;
	}
	public final long getLongField3() {
		return LongField3;
	}
	public final long getLongField4() {
		return LongField4;
	}
	public final long getLongField5() {
		return LongField5;
	}
	// Parses on each call; a Date that is changed after it is returned does not alter the stored
	// text.
	public final Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}
	public final String getName() {
		return Name;
	}
	public final UserGroupRole getRole() {
		return Role;
	}
	public final String getStringField1() {
		return StringField1;
	}
	public final String getStringField2() {
		return StringField2;
	}
	public final String getStringField3() {
		return StringField3;
	}
	public final String getStringField4() {
		return StringField4;
	}
	public final String getStringField5() {
		return StringField5;
	}
	public final long getUserGroupId() {
		return UserGroupId;
	}
	// Formats the Date to ISO text, so the stored value is only as precise as DateUtils.formatIso
	// writes it.
	public void setCreatedDate(Date createdDate) {
        this.CreatedDate = DateUtils.formatIso(createdDate);
    }
	public final void setCustomerId(long customerId) {
		CustomerId = customerId;
	}
	public final void setDescription(String description) {
		Description = description;
	}
	public final void setLongField1(long longField1) {
		LongField1 = longField1;
	}
	public final void setLongField2(long longField2) {
		LongField2 = longField2;
	}
	public final void setLongField3(long longField3) {
		LongField3 = longField3;
	}
	public final void setLongField4(long longField4) {
		LongField4 = longField4;
	}
	public final void setLongField5(long longField5) {
		LongField5 = longField5;
	}
	// Final, unlike setCreatedDate, so a subclass cannot change how the modified date is stored.
	public final void setModifiedDate(Date modifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(modifiedDate);
	}
	public final void setName(String name) {
		Name = name;
	}
	public final void setRole(UserGroupRole role) {
		Role = role;
	}
	public final void setStringField1(String stringField1) {
		StringField1 = stringField1;
	}
	public final void setStringField2(String stringField2) {
		StringField2 = stringField2;
	}
	public final void setStringField3(String stringField3) {
		StringField3 = stringField3;
	}
	public final void setStringField4(String stringField4) {
		StringField4 = stringField4;
	}
	public final void setStringField5(String stringField5) {
		StringField5 = stringField5;
	}
	public final void setUserGroupId(long userGroupId) {
		UserGroupId = userGroupId;
	}
	
}
