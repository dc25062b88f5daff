// Stand-in for Realm's RealmSchema, used only by a migration, which the in-memory replacement never
// runs.
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);
}
