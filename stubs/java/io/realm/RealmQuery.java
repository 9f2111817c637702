// Stand-in for Realm Java's RealmQuery (see Realm.java): equalTo conditions joined by AND, matched
// against the model's Java field of that name.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    /** A snapshot: deleting its objects while iterating it is safe. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.find(clazz, fields, values));
    }

    public E findFirst() {
        List<E> found = realm.find(clazz, fields, values);
        return found.isEmpty() ? null : found.get(0);
    }
}
