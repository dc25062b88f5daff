// Stand-in for Realm's RealmBaseAdapter (android-adapters library): a ListView adapter over live
// results of the in-memory replacement that refreshes when they change.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;
    private final RealmChangeListener<RealmResults<T>> mListener = results -> notifyDataSetChanged();

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener(mListener);
        }
    }

    @Override
    public int getCount() {
        // Null data throws here; Realm's adapter gives a count of 0.
        return adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
