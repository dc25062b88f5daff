/*
 * Hands out sequential long primary keys for Realm model classes registered in advance. A
 * singleton maps each class to a ClassKeyFactory. On first use, that factory reads the current
 * maximum of the key field and starts an in-memory counter one above it, or at 1 for an empty
 * table. Later keys come only from that counter. A class must be registered through manage or
 * manageAll before nextKey is called for it.
 */
package lct.vdispatch.appBase.utils;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The type Primary key factory.
 */
public class PrimaryKeyFactory {

    private final static PrimaryKeyFactory sInstance = new PrimaryKeyFactory();

    private final static long KEY_INITIALIZE_VALUE = 1;

    private final Map<Class<? extends RealmModel>, ClassKeyFactory> mFactories;
    private final Object mLocker;

    private PrimaryKeyFactory() {
        mFactories = new HashMap<>();
        mLocker = new Object();
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static PrimaryKeyFactory getInstance() {
        return sInstance;
    }

    /**
     * Manage primary key factory.
     *
     * @param realmModelClass the realm model class
     * @param primaryKeyField the primary key field
     * @return the primary key factory
     */
    public PrimaryKeyFactory manage(Class<? extends RealmModel> realmModelClass, String primaryKeyField) {
        synchronized (mLocker) {
            if (mFactories.containsKey(realmModelClass)) {
                // Registering a class twice throws, so each class keeps exactly one counter.
                throw new IllegalStateException(realmModelClass.getName() + " is really managed!");
            }
            ClassKeyFactory classKeyFactory = new ClassKeyFactory(realmModelClass, primaryKeyField);
            mFactories.put(realmModelClass, classKeyFactory);
            return this;
        }
    }

    /**
     * Manage all primary key factory.
     *
     * @param tuples the tuples
     * @return the primary key factory
     */
    public PrimaryKeyFactory manageAll(HashMap<Class<? extends RealmModel>, String> tuples) {
        // manage re-enters the same monitor, which Java allows; entries registered before a
        // throwing one stay registered.
        synchronized (mLocker) {
            for (Map.Entry<Class<? extends RealmModel>, String> entry : tuples.entrySet()) {
                manage(entry.getKey(), entry.getValue());
            }
            return this;
        }
    }

    /**
     * Next key long.
     *
     * @param realmModelClass the realm model class
     * @return the long
     */
    public long nextKey(Class<? extends RealmObject> realmModelClass) {
        ClassKeyFactory classKeyFactory;
        // Only the lookup is locked. An unregistered class yields null, so the next line throws
        // NullPointerException.
        synchronized (mLocker) {
            classKeyFactory = mFactories.get(realmModelClass);
        }
        return classKeyFactory.nextKey();
    }

    /**
     * Force initialize.
     */
    public void forceInitialize() {
        synchronized (mLocker) {
            for (ClassKeyFactory classKeyFactory : mFactories.values()) {
                classKeyFactory.initialize();
            }
        }
    }

    /**
     * Force initialize.
     *
     * @param realm the realm
     */
    public void forceInitialize(Realm realm) {
        synchronized (mLocker) {
            for (ClassKeyFactory classKeyFactory : mFactories.values()) {
                classKeyFactory.initialize(realm);
            }
        }
    }

    private static class ClassKeyFactory {

        private final Class<? extends RealmModel> mClass;
        private final String mPrimaryKeyName;
        private final Object mLocker;

        /**
         * Null until initialized; volatile so unlocked null checks see a counter published by
         * another thread.
         */
        private volatile AtomicLong mNextKeyValue;

        ClassKeyFactory(Class<? extends RealmModel> realmModelClass, String primaryKeyField) {
            mClass = realmModelClass;
            mPrimaryKeyName = primaryKeyField;
            mLocker = new Object();
        }

        long nextKey() {
            if (mNextKeyValue == null) {
                initialize();
            }
            // getAndIncrement returns the current value: with a stored maximum of 41, calls return
            // 42, then 43.
            return mNextKeyValue.getAndIncrement();
        }


        void initialize() {
            if (mNextKeyValue != null) {
                return;
            }
            // The default Realm is opened just for the query and closed in finally even if it
            // throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                initialize(realm);
            } finally {
                realm.close();
            }
        }

        void initialize(Realm realm) {
            if (mNextKeyValue != null) {
                return;
            }
            // The second check stops two threads that both saw null from each replacing the
            // counter.
            synchronized (mLocker) {
                if (mNextKeyValue != null) {
                    return;
                }
                // max returns null for an empty table, so keys then start at KEY_INITIALIZE_VALUE.
                Number maxKeyValue = realm.where(mClass).max(mPrimaryKeyName);
                if (maxKeyValue != null) {
                    mNextKeyValue = new AtomicLong(maxKeyValue.longValue() + 1);
                } else {
                    mNextKeyValue = new AtomicLong(KEY_INITIALIZE_VALUE);
                }
            }
        }
    }
}
