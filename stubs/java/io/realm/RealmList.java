// Stand-in for Realm Java's RealmList (see Realm.java): a plain list, as an unmanaged RealmList is.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
