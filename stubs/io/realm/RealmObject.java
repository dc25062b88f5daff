// Stand-in for Realm's RealmObject: base of the models kept in the in-memory replacement; a stored
// object is the instance held in the store itself.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Set when the object is removed from the store; an object never stored stays valid. */
    boolean mDeleted;

    public final boolean isValid() {
        return !mDeleted;
    }

    public final void deleteFromRealm() {
        // An unmanaged object is ignored here; Realm throws for one.
        Realm.remove(this);
    }
}
