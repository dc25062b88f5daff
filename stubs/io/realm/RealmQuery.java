// Stand-in for Realm's RealmQuery: an in-memory replacement that filters the stored objects of one
// class by reading their fields by name.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm mRealm;
    private final Class<E> mClass;
    /**
     * Open groups, innermost first. A group is a list of terms joined by or(); a term is a list of
     * conditions that must all hold.
     */
    private final ArrayDeque<List<List<Predicate<Object>>>> mGroups = new ArrayDeque<>();
    private Comparator<E> mComparator;

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> Realm.compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> Realm.compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, v -> Realm.compare(v, value) != 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> Realm.compare(v, value) != 0);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        mGroups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        mGroups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = mGroups.pop();
        return add(object -> matches(group, object));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = (a, b) -> Realm.compare(Realm.get(a, fieldName), Realm.get(b, fieldName));
        mComparator = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The store is in memory, so the results are ready at once. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public long count() {
        return evaluate().size();
    }

    /** The largest value of the field among the matching objects, or null if there is none. */
    public Number max(String fieldName) {
        Number max = null;
        for (E row : evaluate()) {
            Object value = Realm.get(row, fieldName);
            if (value != null && (max == null || Realm.compare(value, max) > 0)) {
                max = (Number) value;
            }
        }
        return max;
    }

    /** Runs the query now on the stored objects. */
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.sLock) {
            for (Object object : Realm.table(mClass)) {
                if (matches(mGroups.peekLast(), object)) {
                    rows.add(mClass.cast(object));
                }
            }
        }
        if (mComparator != null) {
            rows.sort(mComparator);
        }
        return rows;
    }

    /**
     * A missing field throws only once an object is tested, so a query on an empty table never
     * throws; Realm checks the name when the condition is added.
     */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        return add(object -> test.test(Realm.get(object, fieldName)));
    }

    /** Adds the condition to the last term of the innermost open group. */
    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = mGroups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object object) {
        for (List<Predicate<Object>> term : group) {
            if (term.stream().allMatch(condition -> condition.test(object))) {
                return true;
            }
        }
        return false;
    }
}
