/*
 * Holds only a user id and a list of user group ids, without extending User. Its root element is
 * named UserGroupUser, the same name the UserGroupUser class uses. The class is package-private.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "UserGroupUser", strict = false)
@Namespace(reference = "NCheck.Core.Model")
class UserIdWithUserGroups {

    @ElementList(inline = false, required = false, type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<Long> UserGroupIds;
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long UserId;

    public UserIdWithUserGroups() {
    }

    public List<Long> getUserGroupIds() {
        return UserGroupIds;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserGroupIds(List<Long> UserGroupIds) {
        this.UserGroupIds = UserGroupIds;
    }

    public void setUserId(long UserId) {
        this.UserId = UserId;
    }
}
