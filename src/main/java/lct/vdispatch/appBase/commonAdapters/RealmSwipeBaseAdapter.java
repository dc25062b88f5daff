package lct.vdispatch.appBase.commonAdapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;
import io.realm.RealmModel;

/**
 * ListView adapter over live Realm results, built from row views a subclass makes and fills; the
 * list refreshes itself when the results change. Rows were meant to swipe open to their delete
 * button; without a swipe library the row shows that button plainly, so getSwipeLayoutResourceId
 * only names the row's container.
 */
public abstract class RealmSwipeBaseAdapter<T extends RealmModel> extends RealmBaseAdapter<T> {

    /**
     * Rows inflate from their parent's context, so the context is not kept.
     */
    public RealmSwipeBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        // Only the data goes to RealmBaseAdapter, which refreshes the list when managed results
        // change.
        super(data);
    }

    /**
     * Id of the row's swipe container.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Inflates a new row view; called only when there is none to reuse.
     */
    public abstract View generateView(int position, ViewGroup parent);

    /**
     * Binds the row view, new or reused, to the item at the position.
     */
    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row skips inflation but is still bound below, so fillValues has to set
        // everything the previous row may have left behind.
        if (view == null) {
            view = generateView(position, parent);
        }
        fillValues(position, view);
        return view;
    }
}
