// Stand-in for Realm's RealmResults: an in-memory replacement, a live list that runs its query
// again after each write to the store.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm mRealm;
    private final RealmQuery<E> mQuery;
    /** Each listener with a handler on the looper of the thread that added it. */
    private final Map<RealmChangeListener<RealmResults<E>>, Handler> mListeners = new LinkedHashMap<>();
    private List<E> mRows;
    private long mVersion = -1;

    RealmResults(RealmQuery<E> query) {
        mRealm = query.mRealm;
        mQuery = query;
    }

    /** The current rows; a new list after each write, so an iteration is not disturbed by one. */
    private List<E> rows() {
        synchronized (Realm.sLock) {
            if (mVersion != Realm.sVersion) {
                mRows = mQuery.evaluate();
                mVersion = Realm.sVersion;
            }
            return mRows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E first(E defaultValue) {
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    public boolean deleteAllFromRealm() {
        // No open transaction is needed here; Realm throws IllegalStateException outside one.
        List<E> rows = rows();
        for (E row : rows) {
            Realm.remove(row);
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (Realm.sLock) {
            mListeners.put(listener, new Handler(Looper.myLooper()));
            Realm.watch(this);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (Realm.sLock) {
            mListeners.remove(listener);
        }
    }

    /** Posts each listener to its looper; one removed before its turn comes is not called. */
    void notifyListeners() {
        synchronized (Realm.sLock) {
            for (Map.Entry<RealmChangeListener<RealmResults<E>>, Handler> entry : mListeners.entrySet()) {
                RealmChangeListener<RealmResults<E>> listener = entry.getKey();
                entry.getValue().post(() -> {
                    boolean registered;
                    synchronized (Realm.sLock) {
                        registered = mListeners.containsKey(listener);
                    }
                    if (registered) {
                        listener.onChange(this);
                    }
                });
            }
        }
    }
}
