// Stand-in for Realm Java (io.realm), whose native library and bytecode transformer cannot run on a
// plain JVM: one in-memory store per process, with only the members the app calls. Objects stay the
// stored instances (setters write the store), stay valid after close() and on any thread; writes
// run one at a time inside executeTransaction.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm instance = new Realm();
    private static boolean initialized;
    private static Context application;

    /** every stored object, in the order it was created */
    private final List<RealmObject> objects = new ArrayList<>();
    private Thread writer;

    private Realm() {
    }

    /** A new application (a new install, as each test is) starts with an empty store. */
    public static synchronized void init(Context context) {
        initialized = true;
        // Realm keeps data on disk across init calls; only this store empties for a new
        // application.
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            instance.objects.clear();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Every call and thread gets this one instance, unlike Realm, which gives each thread its
        // own reference-counted instance.
        return instance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the body as the only writer; an exception from the body is rethrown. */
    public synchronized void executeTransaction(Transaction transaction) {
        if (writer != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writer = Thread.currentThread();
        try {
            // Changes the body made before throwing stay in the store, unlike Realm, which cancels
            // the transaction and discards them.
            transaction.execute(this);
        } finally {
            writer = null;
        }
    }

    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.getConstructor().newInstance();
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public synchronized void deleteAll() {
        checkInTransaction();
        objects.clear();
    }

    /** Closing keeps every object valid: there is nothing to release. */
    public void close() {
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return;
            }
        }
        throw new IllegalStateException("Object is not managed by Realm or was already deleted");
    }

    /** A snapshot of the objects of that class whose fields equal the given values, in creation order. */
    synchronized <E> List<E> find(Class<E> clazz, List<String> fields, List<Object> values) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : objects) {
            if (object.getClass() == clazz && matches(object, fields, values)) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }

    private static boolean matches(Object object, List<String> fields, List<Object> values) {
        for (int i = 0; i < fields.size(); i++) {
            if (!Objects.equals(fieldValue(object, fields.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                    + object.getClass().getSimpleName() + "'.", e);
        }
    }

    private void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
