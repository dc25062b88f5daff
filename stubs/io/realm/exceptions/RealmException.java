// Stand-in for Realm's RealmException: what the in-memory replacement throws when it cannot create,
// copy or read a model by reflection.
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
