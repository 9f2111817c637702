package com.velretro.mtnaccess.model;

import io.realm.RealmObject;

/**
 * This class is different from simple String so Realm can use it
 */
public class RealmString extends RealmObject {
    /**
     * Read and written directly, since there are no accessors.
     */
    public String string;
    public RealmString() {
    }
}
