/*
 * Models one name/value pair, read from the JSON keys fieldName and fieldValue and persisted by
 * Realm; DetailedFields and SynopsisFields hold lists of these.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class ExtensibleField extends RealmObject implements Serializable {

    @Expose
    @SerializedName("fieldName")
    private String fieldName;
    @Expose
    @SerializedName("fieldValue")
    private String fieldValue;

    public ExtensibleField() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * For name "a" and value "b" this gives "\n fieldName: a\n fieldValue: b"; a null value prints
     * as "null".
     */
    @Override
    public String toString() {
        return "\n fieldName: " + this.getFieldName() +
                "\n fieldValue: " + this.getFieldValue();
    }
}
