/*
 * Realm-stored, Gson-mapped holder for one lock secret string, read from the JSON key "secret" and
 * kept in a NeocomToken's secrets list.
 */
package com.velretro.mtnaccess.lockproviders.neocom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class NeocomSecret extends RealmObject implements Serializable {

    @SerializedName("secret")
    @Expose
    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

}
