/*
 * Stand-in for Realm (stubs/: Realm's AAR is served, but its native library is built for Android
 * devices and cannot load on this JVM). A small working store kept in memory, one per
 * configuration name and shared by every instance of that name: rows are kept per class, keyed by
 * their @PrimaryKey field, and writes happen inside transactions.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, Map<Object, RealmObject>> store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        synchronized (STORES) {
            Map<Class<?>, Map<Object, RealmObject>> s = STORES.get(configuration.name);
            if (s == null) {
                s = new HashMap<>();
                STORES.put(configuration.name, s);
            }
            store = s;
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Only checks the context; Realm's init also sets a default configuration, so here
     * getDefaultInstance throws until setDefaultConfiguration is called.
     */
    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.init(context) and set a default configuration first.");
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    /**
     * If the transaction throws, the writes it made before that stay in the store here, while
     * Realm cancels the transaction and drops them.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            inTransaction = true;
            try {
                transaction.execute(this);
            } finally {
                inTransaction = false;
            }
        }
    }

    /**
     * Stores the object itself, where Realm stores a copy, so later changes to the object show in
     * the stored row here.
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        table(object.getClass()).put(primaryKey(object), object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void close() {
        closed = true;
    }

    Map<Object, RealmObject> table(Class<?> clazz) {
        synchronized (store) {
            Map<Object, RealmObject> table = store.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                store.put(clazz, table);
            }
            return table;
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    private static Object primaryKey(RealmObject object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        field.setAccessible(true);
                        return field.get(object);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return new Object(); // no primary key: every insert is a new row
    }
}
