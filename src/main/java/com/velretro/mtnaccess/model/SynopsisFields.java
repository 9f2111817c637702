/*
 * Holds the summary part of a work order for Realm storage and Gson mapping: a reference number,
 * status, description, site details, a Loc, lock types, extensible fields and a time window.
 * getStatus routes the raw status through WorkOrderOptions.getAppStatus, while getLockTypes and
 * getExtensibleFieldsString each cover a null list so display and iteration code can use them
 * directly.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class SynopsisFields extends RealmObject implements Serializable {
    @Expose
    @SerializedName("remedyRefNo")
    private String remedyRefNo;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("shortDescription")
    private String shortDescription;
    @Expose
    @SerializedName("siteId")
    private String siteId;
    @Expose
    @SerializedName("siteAddress")
    private String siteAddress;
    /**
     * Serialized under the key loc; getLoc and getLocObject both return it, and setLoc and
     * setLocObject both replace it.
     */
    @Expose
    @SerializedName("loc")
    private Loc LocObject;
    @Expose
    @SerializedName("lockTypes")
    private RealmList<LockType> lockTypes;
    @Expose
    @SerializedName("extensibleFields")
    private RealmList<ExtensibleField> extensibleFields;
    @Expose
    @SerializedName("duration")
    private String duration;
    @Expose
    @SerializedName("startDateTime")
    private String startDateTime;
    @Expose
    @SerializedName("endDateTime")
    private String endDateTime;

    /**
     * Unlike DetailedFields, extensible fields start as null here, so getExtensibleFields can
     * return null and getExtensibleFieldsString checks for it.
     */
    public SynopsisFields() {
        this.extensibleFields = null;
    }

    /**
     * Expects a Loc to be set, since its toString is called directly. Status is printed raw rather
     * than through getStatus, and lock types use the list's own toString.
     */
    @Override
     public String toString() {
        return "\n remedyRefNo: " + this.getRemedyRefNo() +
                "\n status: " + this.status +
                "\n shortDescription: " + this.getShortDescription() +
                "\n siteId: " + this.getSiteId() +
                "\n siteAddress: " + this.getSiteAddress() +
                "\n Loc: " +  this.getLocObject().toString() +
                "\n lockTypes: " + this.lockTypes +
                "\n ExtensibleFields: [ " + this.getExtensibleFieldsString() + " ]";
    }

    /**
     * Returns an empty string for a null or empty list; otherwise each field's toString is
     * prefixed with a newline and a space, as in DetailedFields.
     */
    public String getExtensibleFieldsString() {
        String ExtensibleFields = "";
        if (this.getExtensibleFields() == null) {
            return ExtensibleFields;
        }
        for (ExtensibleField er : this.getExtensibleFields()) {
            ExtensibleFields += "\n " + er.toString();
        }
        return ExtensibleFields;
    }

    public String getRemedyRefNo() {
        return remedyRefNo;
    }

    /**
     * Returns the raw status as mapped by WorkOrderOptions.getAppStatus, so the value read here
     * can differ from what setStatus stored.
     */
    public String getStatus() {
        return WorkOrderOptions.getAppStatus(status);
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSiteAddress() {
        return siteAddress;
    }
    public Loc getLoc() {
        return LocObject;
    }

    /**
     * A null list yields a new empty list that is not stored in the field, so items added to it
     * are lost; use setLockTypes to keep a list.
     */
    public RealmList<LockType> getLockTypes() {
        if (lockTypes == null) {
            return new RealmList<LockType>();
        } else {
            return lockTypes;
        }
    }

    public void setRemedyRefNo(String remedyRefNo) {
        this.remedyRefNo = remedyRefNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setSiteAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    public void setLoc(Loc Loc) {
        this.LocObject = Loc;
    }

    public void setLockTypes(RealmList<LockType> lockTypes) {
        this.lockTypes = lockTypes;
    }

    public Loc getLocObject() {
        return LocObject;
    }

    public void setLocObject(Loc locObject) {
        LocObject = locObject;
    }

    public RealmList<ExtensibleField> getExtensibleFields() {
        return extensibleFields;
    }

    public void setExtensibleFields(RealmList<ExtensibleField> extensibleFields) {
        this.extensibleFields = extensibleFields;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }
}
