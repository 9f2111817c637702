/*
 * Realm-stored list of NeocomToken records held under one site access ID, so that a site access's
 * tokens can be saved and loaded together.
 */
package com.velretro.mtnaccess.lockproviders.neocom;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

// class to persist realm db classes
public class NeocomTokensData extends RealmObject implements Serializable {
    /**
     * Field name used in Realm queries on siteAccessId. It must match the field declared below,
     * because Realm finds fields by this name.
     */
    public static final String PROPERTY_siteAccessId = "siteAccessId";
    private String siteAccessId;
    private RealmList<NeocomToken> tokens;

    public String getSiteAccessId() {
        return siteAccessId;
    }

    public RealmList<NeocomToken> getTokens() {
        return tokens;
    }

    public void setSiteAccessId(String siteAccessId) {
        this.siteAccessId = siteAccessId;
    }

    public void setTokens(RealmList<NeocomToken> tokens) {
        this.tokens = tokens;
    }
}
