// Stand-in for Realm's @Index; the in-memory replacement scans its lists and keeps no index.
package io.realm.annotations;

public @interface Index {
}
