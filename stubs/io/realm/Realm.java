// Stand-in for Realm's Realm: an in-memory replacement. Every instance shares one process-wide
// store that keeps the objects of each model class in a list.
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {
    /** Guards the tables, the version and the watched results; held only briefly. */
    static final Object sLock = new Object();
    /** Held for a whole transaction, so writers run one at a time while readers go on. */
    private static final Object sWriteLock = new Object();
    private static final Map<Class<?>, List<Object>> sTables = new HashMap<>();
    /** Results with change listeners, until their Realm is closed. */
    private static final Set<RealmResults<?>> sWatched = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Raised on every write, so live results know to run their query again. */
    static long sVersion;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Nothing to set up: the store lives in memory. */
    public static void init(Context context) {
    }

    /** A new in-memory store has no file and no older schema, so the configuration changes nothing. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        // Each call gives a new instance usable on any thread, unlike Realm, which confines an
        // instance to the thread that opened it.
        return new Realm();
    }

    /** Empties the store and drops every listener, so each test starts from nothing. */
    public static void deleteAllInMemory() {
        synchronized (sLock) {
            for (List<Object> table : sTables.values()) {
                for (Object object : table) {
                    ((RealmObject) object).mDeleted = true;
                }
            }
            sTables.clear();
            sWatched.clear();
            sVersion++;
        }
    }

    /** Stops the change listeners of results queried through this instance. */
    public void close() {
        // The instance stays usable after this, unlike Realm, which throws when a closed instance
        // is used.
        synchronized (sLock) {
            sWatched.removeIf(results -> results.mRealm == this);
        }
    }

    /**
     * Runs the transaction, then calls the listeners of all watched results on their own loopers.
     * Changes made before a throw stay, as there is nothing to roll back to.
     */
    public void executeTransaction(Transaction transaction) {
        List<RealmResults<?>> watched;
        synchronized (sWriteLock) {
            try {
                transaction.execute(this);
            } finally {
                synchronized (sLock) {
                    sVersion++;
                }
            }
        }
        synchronized (sLock) {
            watched = new ArrayList<>(sWatched);
        }
        for (RealmResults<?> results : watched) {
            results.notifyListeners();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a field-by-field copy; the object passed in stays unmanaged. */
    public void insert(RealmModel object) {
        Object copy = newInstance(object.getClass());
        try {
            for (Field field : fields(object.getClass())) {
                field.set(copy, field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot copy " + object.getClass().getName(), e);
        }
        store(copy);
    }

    /** Stores a new object and returns it; setters called on it change the stored object. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        // Unlike Realm, this needs no open transaction and accepts a class with a primary key;
        // Realm throws in both cases.
        E object = newInstance(clazz);
        store(object);
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (sLock) {
            List<Object> table = sTables.remove(clazz);
            if (table != null) {
                for (Object object : table) {
                    ((RealmObject) object).mDeleted = true;
                }
            }
            sVersion++;
        }
    }

    static List<Object> table(Class<?> clazz) {
        List<Object> table = sTables.get(clazz);
        return table != null ? table : Collections.emptyList();
    }

    static void watch(RealmResults<?> results) {
        sWatched.add(results);
    }

    /** Removes a stored object; an object that was never stored is left as it is. */
    static void remove(Object object) {
        synchronized (sLock) {
            List<Object> table = sTables.get(object.getClass());
            if (table != null && table.removeIf(stored -> stored == object)) {
                ((RealmObject) object).mDeleted = true;
                unlink(object);
                sVersion++;
            }
        }
    }

    /** As in Realm, links to a deleted object become null and lists drop it. */
    private static void unlink(Object object) {
        try {
            for (List<Object> table : sTables.values()) {
                for (Object stored : table) {
                    for (Field field : fields(stored.getClass())) {
                        Object value = field.get(stored);
                        if (value == object) field.set(stored, null);
                        else if (value instanceof RealmList) ((RealmList<?>) value).removeIf(item -> item == object);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot unlink " + object.getClass().getName(), e);
        }
    }

    private static void store(Object object) {
        synchronized (sLock) {
            List<Object> table = sTables.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                sTables.put(object.getClass(), table);
            }
            table.add(object);
            sVersion++;
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot create " + clazz.getName(), e);
        }
    }

    /** The model's own instance fields, those of RealmObject left out. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object get(Object object, String fieldName) {
        try {
            for (Field field : fields(object.getClass())) {
                if (field.getName().equals(fieldName)) {
                    return field.get(object);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read " + fieldName, e);
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getSimpleName());
    }

    /** Orders values with null first; numbers of any type compare by value. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
