/*
 * Realm-stored record of one NEOCOM token as parsed from JSON. It holds the token string, the
 * device ID it targets, an asset name, an error string and its list of secrets, each read from a
 * capitalised JSON key. NeocomTokensData groups these records, and this class only holds them: it
 * has getters and setters and no checks.
 */
package com.velretro.mtnaccess.lockproviders.neocom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class NeocomToken extends RealmObject implements Serializable {

    @SerializedName("Token")
    @Expose
    private String token;
    @SerializedName("DeviceID")
    @Expose
    private String deviceId;
    @SerializedName("AssetName")
    @Expose
    private String assetName;
    @SerializedName("Error")
    @Expose
    private String error;

    @SerializedName("Secrets")
    @Expose
    private RealmList<NeocomSecret> secrets;

    /**
     * Unlike the other fields, this flag has no Gson annotations or JSON key; it stores the
     * stood-down state alongside the parsed data.
     */
    private boolean stoodDown;

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setSecrets(RealmList<NeocomSecret> secrets) {
        this.secrets = secrets;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getError() {
        return error;
    }

    public RealmList<NeocomSecret> getSecrets() {
        return secrets;
    }

    public boolean isStoodDown() {
        return stoodDown;
    }

    public void setStoodDown(boolean stoodDown) {
        this.stoodDown = stoodDown;
    }
}
