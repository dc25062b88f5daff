// Stand-in for Realm's RealmChangeListener, in the in-memory replacement.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
