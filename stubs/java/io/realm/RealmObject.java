// Stand-in for Realm Java's RealmObject (see Realm.java). It has no fields, so Gson and
// serialization see only the model's own.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }
}
