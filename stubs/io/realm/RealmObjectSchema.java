// Stand-in for Realm's RealmObjectSchema, used only by a migration, which the in-memory replacement
// never runs.
package io.realm;

public abstract class RealmObjectSchema {
    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType);

    public abstract RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema);

    public abstract RealmObjectSchema removeField(String fieldName);
}
