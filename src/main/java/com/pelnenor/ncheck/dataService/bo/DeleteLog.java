/*
 * Records that an entity of a given type and id was deleted for a customer, with a time and a
 * description, mapped by Simple XML to a DeleteLog element. The time is stored as ISO text and
 * converted through DateUtils in its accessors, so only text reaches the serializer.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.common.EntityTypeEnum;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "DeleteLog", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"CustomerId", "DeletedTime", "Description", "EntityId", "EntityType", "Id"})
public class DeleteLog {

    // Missing numeric elements, such as CustomerId, EntityId and Id, read as 0.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long CustomerId;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String DeletedTime;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Description;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long EntityId;
    // The enum is converted to and from element text by the serializer; an absent element leaves
    // it null.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private EntityTypeEnum EntityType;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long Id;

    public long getCustomerId() {
        return CustomerId;
    }

    public Date getDeletedTime() {
        // Returns null when no time is stored and parses only otherwise, producing a new Date per
        // call.
        return DeletedTime != null ? DateUtils.parseIsoDateTime(DeletedTime) : null;
    }

    public String getDescription() {
        return Description;
    }

    public long getEntityId() {
        return EntityId;
    }

    public EntityTypeEnum getEntityType() {
        return EntityType;
    }

    public long getId() {
        return Id;
    }

    public void setCustomerId(long customerId) {
        CustomerId = customerId;
    }

    public void setDeletedTime(Date deletedTime) {
        // Stores the formatted text, so later changes to the caller's Date are not reflected;
        // unlike the getter, there is no null check here.
        DeletedTime = DateUtils.formatIso(deletedTime);
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setEntityId(long entityId) {
        EntityId = entityId;
    }

    public void setEntityType(EntityTypeEnum entityType) {
        EntityType = entityType;
    }

    public void setId(long id) {
        Id = id;
    }

}
