// Stand-in for Realm's DynamicRealm, which a migration receives; the in-memory replacement never
// migrates, so there is no instance of it.
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
