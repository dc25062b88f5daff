// Stand-in for Realm's Sort: the sort order of a query in the in-memory replacement.
package io.realm;

public enum Sort {
    /**
     * Realm also defines ASCENDING.
     */
    DESCENDING
}
