// Stand-in for Realm's RealmModel: marks stored model classes in the in-memory replacement.
package io.realm;

public interface RealmModel {
}
