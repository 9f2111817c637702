/*
 * Holds one work order as both a Gson-mapped JSON record and a persisted Realm object. Only
 * siteAccessId, synopsisFields and detailedFields carry @Expose and JSON names; the rest are local
 * flags and a category string. Each nested object has two getter and setter pairs that read and
 * write the same field.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class WorkOrderData extends RealmObject implements Serializable {

    @Expose
    @SerializedName("detailedFields")
    private DetailedFields DetailedFieldsObject;
    /**
     * Holds the name of the siteAccessId field as a string.
     */
    public static final String PROPERTY_siteAccessId = "siteAccessId";

    public void setIsNotDeleted(boolean isNotDeleted) {
        this.isNotDeleted = isNotDeleted;
    }

    public boolean getIsNotDeleted() {
        return isNotDeleted;
    }

    /**
     * Like the other boolean flags here, this defaults to false on a new object until it is set.
     */
    private boolean isNotDeleted;

    @Expose
    @SerializedName("siteAccessId")
    private String siteAccessId;

    /**
     * This calls toString on both nested objects, so synopsisFields and detailedFields must both
     * be non-null.
     */
    public String toString() {
        return "\n siteAccessId: " + siteAccessId +
                "\n synopsisFields: " + SynopsisFieldsObject.toString() +
                "\n DetailedFieldsObject: " + DetailedFieldsObject.toString();
    }

    /**
     * Unlike the three JSON fields, this has no annotation; PROPERTY_wo_category below holds its
     * name.
     */
    private String wo_category;

    public String getSiteAccessId() {
        return siteAccessId;
    }

    public SynopsisFields getSynopsisFields() {
        return SynopsisFieldsObject;
    }

    public DetailedFields getDetailedFields() {
        return DetailedFieldsObject;
    }

    public void setSiteAccessId(String siteAccessId) {
        this.siteAccessId = siteAccessId;
    }

    /**
     * This writes the same field as setSynopsisFieldsObject, so either setter changes the value
     * that both getters return.
     */
    public void setSynopsisFields(SynopsisFields synopsisFieldsObject) {
        this.SynopsisFieldsObject = synopsisFieldsObject;
    }

    public void setDetailedFields(DetailedFields detailedFieldsObject) {
        this.DetailedFieldsObject = detailedFieldsObject;
    }


    public String getWo_category() {
        return wo_category;
    }

    public void setWo_category(String wo_category) {
        this.wo_category = wo_category;
    }

    public static final String PROPERTY_wo_category = "wo_category";

    @Expose
    @SerializedName("synopsisFields")
    private SynopsisFields SynopsisFieldsObject;

    public SynopsisFields getSynopsisFieldsObject() {
        return SynopsisFieldsObject;
    }

    public void setSynopsisFieldsObject(SynopsisFields synopsisFieldsObject) {
        this.SynopsisFieldsObject = synopsisFieldsObject;
    }

    public DetailedFields getDetailedFieldsObject() {
        return DetailedFieldsObject;
    }

    public void setDetailedFieldsObject(DetailedFields detailedFieldsObject) {
        this.DetailedFieldsObject = detailedFieldsObject;
    }

    /**
     * This is a local flag with no JSON annotation.
     */
    private boolean isKeyUpdationDone;

    public void setIsKeyUpdationDone(boolean isKeyUpdationDone) {
        this.isKeyUpdationDone = isKeyUpdationDone;
    }

    public boolean getIsKeyUpdationDone() {
        return isKeyUpdationDone;
    }

    public boolean getIsCliqEnableFailedMessageShow() {
        return isCliqEnableFailedMessageShow;
    }

    public void setIsCliqEnableFailedMessageShow(boolean isCliqEnableFailedMessageShow) {
        this.isCliqEnableFailedMessageShow = isCliqEnableFailedMessageShow;
    }

    private boolean isCliqEnableFailedMessageShow;
}
