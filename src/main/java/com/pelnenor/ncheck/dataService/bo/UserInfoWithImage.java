/*
 * Maps a package-private view of a user's online state, name and photo from XML, where every
 * element is required. Its natural order sorts online users ahead of offline ones, and equality
 * depends on UserId alone. The last timestamp is stored as ISO text and converted through
 * DateUtils.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Sets the write order of the six elements; strict=false lets the reader skip any extra elements
 * it does not map.
 */
@Order(elements = { "IsOnline", "LastTimeStamp", "LoginName", "Name", "Photo", "UserId"})
@Namespace(reference = "NCheck.Core.Model")
@Root(name = "UserInfoWithImage", strict = false)
class UserInfoWithImage implements Comparable<UserInfoWithImage> {
    // Declared without required=false, so every element in this class must appear in input that
    // Simple reads.
    @Element
    @Namespace(reference = "NCheck.Core.Model")
 private  boolean IsOnline;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
  private String LastTimeStamp;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
  private String LoginName;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
  private String Name;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
  private byte[] Photo;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
  private long UserId;

    // Private duplicate of isOnline, used by compareTo.
    private boolean isIsOnline() {
        return IsOnline;
    }

    private long getUserId() {
        return UserId;
    }

    // Online users sort first and nothing else breaks ties: online against offline gives -1,
    // offline against online gives 1, and two users with the same state give 0, so a stable sort
    // keeps their input order.
    @Override
    public int compareTo(UserInfoWithImage another) {
        if (isIsOnline()) {
            return another.isIsOnline() ? 0 : -1;
        }

        return another.isIsOnline() ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only UserId, reading the other object's value through the private getter.
        return o != null && o instanceof UserInfoWithImage && ((UserInfoWithImage) o).getUserId() == UserId;
    }

    // Parsed from the stored ISO string on every call.
    public Date getLastTimeStamp() {
        return DateUtils.parseIsoDateTime(LastTimeStamp);
    }

    public String getLoginName() {
        return LoginName;
    }

    public String getName() {
        return Name;
    }

    public byte[] getPhoto() {
        return Photo;
    }

    public boolean isOnline() {
        return IsOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.IsOnline = isOnline;
    }

    public void setLastTimeStamp(Date lastTimeStamp) {
        this.LastTimeStamp = DateUtils.formatIso(lastTimeStamp);
    }

    public void setLoginName(String loginName) {
        this.LoginName = loginName;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setPhoto(byte[] photo) {
        this.Photo = photo;
    }

    public void setUserId(long userId) {
        this.UserId = userId;
    }
}
