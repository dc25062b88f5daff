// Stand-in for Realm's OrderedRealmCollection: the list type the adapters take, in the in-memory
// replacement.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
