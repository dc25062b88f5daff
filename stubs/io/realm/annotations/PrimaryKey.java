// Stand-in for Realm's @PrimaryKey; the in-memory replacement keeps no key index, the app hands out
// the keys itself (PrimaryKeyFactory).
package io.realm.annotations;

public @interface PrimaryKey {
}
