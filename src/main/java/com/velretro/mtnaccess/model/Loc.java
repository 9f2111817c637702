/*
 * Stores a latitude/longitude pair as floats, persisted by Realm and filled by Gson from the JSON
 * keys lat and long.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class Loc extends RealmObject implements Serializable {
    @Expose
    @SerializedName("lat")
    private float latitude;
    /**
     * The JSON key is "long", a Java keyword, so the field needs its own name and the annotation
     * maps it.
     */
    @Expose
    @SerializedName("long")
    private float longitude;

    public Loc() {
    }

    @Override
    public String toString() {
        return  "\n latitude: " + latitude +
                " longitude: " + longitude;
    }
    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
