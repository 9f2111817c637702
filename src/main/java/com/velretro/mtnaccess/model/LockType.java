/*
 * Holds one lock entry and its status as two strings taken from the JSON keys lock and status;
 * SynopsisFields keeps a RealmList of these.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class LockType extends RealmObject implements Serializable {
    @Expose
    @SerializedName("lock")
    private String lock;
    @Expose
    @SerializedName("status")
    private String status;

    public LockType() {
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
    /**
     * Stores the status unchanged; nothing in this class maps it.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
