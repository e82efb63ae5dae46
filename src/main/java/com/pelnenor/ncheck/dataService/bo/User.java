/*
 * Maps a customer-scoped user record to and from XML in the NCheck.Core.Model namespace using
 * Simple XML annotations, with SystemId coming from NCheckCustomerwiseEntity. Dates are held as
 * ISO text and converted through DateUtils in the getters and setters. The photo is held as Base64
 * text and exchanged as raw bytes. Equality and hashing depend on UserId alone, so a User works as
 * a map key or set member by identity number, whatever its other fields hold.
 */
package com.pelnenor.ncheck.dataService.bo;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Fixes the order in which child elements are written, starting with the inherited SystemId;
 * strict=false makes the reader skip elements that match no field instead of failing.
 */
@Order(elements = { "SystemId", "CreatedDate", "CustomerId", "DisablePassword", "EmailAddress", "FirstName", "LastName", "LoginName", "LongField1", "LongField2", "LongField3", "LongField4", "LongField5", "ModifiedDate", "Photo", "Status", "StringField1", "StringField2", "StringField3", "StringField4", "StringField5", "UserId" })
@Namespace(reference = "NCheck.Core.Model")
@Root(name = "User", strict = false)
public class User extends NCheckCustomerwiseEntity {
    @Override
    public boolean equals(Object o) {
        // Only UserId is compared, so two instances with the same id but different names or status
        // are equal; the instanceof check also admits subclass instances.
        return o != null && o instanceof User && ((User) o).getUserId() == UserId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, as Long.hashCode
        // does; for UserId 0x100000005 the halves 1 and 5 give 4, and it stays consistent with
        // equals because both read UserId only.
        return (int) (UserId ^ (UserId >>> 32));
    }

    // Kept as the wire string rather than a Date, so the XML value passes through unchanged until
    // a getter parses it.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String CreatedDate;
    
    // Optional element: when it is absent the primitive keeps its default of 0.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long CustomerId;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private boolean DisablePassword;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String EmailAddress;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String FirstName;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastName;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LoginName;
    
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
    
    // Base64 text of the image bytes; getPhoto and setPhoto convert at the boundary.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Photo;
    
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private UserStatus Status;
    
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
    
    // The only required element; Simple rejects an input document that lacks it, and equals and
    // hashCode rely on it.
    @Element
    @Namespace(reference = "NCheck.Core.Model")
    private long UserId;
    
    public Date getCreatedDate() {
        // Parsed from the stored string on each call rather than cached, so changes made through
        // setCreatedDate show up immediately.
        return DateUtils.parseIsoDateTime(CreatedDate);
    }

    public long getCustomerId() {
        return CustomerId;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getLoginName() {
        return LoginName;
    }

    public long getLongField1() {
        return LongField1;
    }

    public long getLongField2() {
        return LongField2;
    }

    public long getLongField3() {
        return LongField3;
    }

    public long getLongField4() {
        return LongField4;
    }

    public long getLongField5() {
        return LongField5;
    }

    public Date getModifiedDate() {
        return DateUtils.parseIsoDateTime(ModifiedDate);
    }

    // Decodes with flag 0, Android's DEFAULT mode; any decoding failure is swallowed, so a caller
    // gets null both when no photo is stored and when the stored text is not valid Base64.
    public byte[] getPhoto() {
        try {
            if (Photo != null) {
                return Base64.decode(Photo, 0);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public UserStatus getStatus() {
        return Status;
    }

    public String getStringField1() {
        return StringField1;
    }

    public String getStringField2() {
        return StringField2;
    }

    public String getStringField3() {
        return StringField3;
    }

    public String getStringField4() {
        return StringField4;
    }

    public String getStringField5() {
        return StringField5;
    }

    public long getUserId() {
        return UserId;
    }

    public boolean isDisablePassword() {
        return DisablePassword;
    }
    
    public void setCreatedDate(Date createdDate) {
        // Inverse of getCreatedDate: the Date is formatted to ISO text before it is stored.
        this.CreatedDate = DateUtils.formatIso(createdDate);
    }

    public void setCustomerId(long customerId) {
        this.CustomerId = customerId;
    }

    public void setDisablePassword(boolean disablePassword) {
        this.DisablePassword = disablePassword;
    }

    public void setEmailAddress(String emailAddress) {
        this.EmailAddress = emailAddress;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public void setLoginName(String loginName) {
        this.LoginName = loginName;
    }

    public void setLongField1(long longField1) {
        this.LongField1 = longField1;
    }

    public void setLongField2(long longField2) {
        this.LongField2 = longField2;
    }

    public void setLongField3(long longField3) {
        this.LongField3 = longField3;
    }

    public void setLongField4(long longField4) {
        this.LongField4 = longField4;
    }

    public void setLongField5(long longField5) {
        this.LongField5 = longField5;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.ModifiedDate = DateUtils.formatIso(modifiedDate);
    }

    public void setPhoto(byte[] photo) {
        // A null array clears the field instead of encoding an empty string; flag 0 (DEFAULT)
        // wraps the encoded output with line breaks, which the DEFAULT decoder accepts on the way
        // back.
        this.Photo = photo != null ? Base64.encodeToString(photo, 0) : null;
    }

    public void setStatus(UserStatus status) {
        this.Status = status;
    }

    public void setStringField1(String stringField1) {
        this.StringField1 = stringField1;
    }

    public void setStringField2(String stringField2) {
        this.StringField2 = stringField2;
    }

    public void setStringField3(String stringField3) {
        this.StringField3 = stringField3;
    }

    public void setStringField4(String stringField4) {
        this.StringField4 = stringField4;
    }

    public void setStringField5(String stringField5) {
        this.StringField5 = stringField5;
    }

    public void setUserId(long userId) {
        this.UserId = userId;
    }
    @Override
    public String toString(){
    	StringBuilder output = new StringBuilder();
    	// Prints the raw stored strings for the dates rather than parsed Dates, and leaves out the
    	// photo, the password flag and the custom String and long fields.
    	output.append("SystemId:").append(getSystemId())
        .append("\nCreatedDate: ").append(CreatedDate)
        .append("\nCustomerId: ").append(CustomerId)
        .append(" \nEmailAddress: ").append(EmailAddress)
        .append("\nFirstName: ").append(FirstName)
        .append("\nLastName: ").append(LastName)
        .append("\nLoginName: ").append(LoginName)
        .append("\nModifiedDate: ").append(ModifiedDate)
        .append("\nStatus: ").append(Status)
        .append("\nUserId: ").append(UserId);
    	return output.toString();
    	
    }    
}
