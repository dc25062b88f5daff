/*
 * Lists the current user's trips that are not yet finished, newest objectId first. getRidesQuery
 * is public and static, so the same filter can be built on any Realm instance. onStart sorts the
 * results and attaches a RidesAdapter.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

public class RidesFragment extends BaseFragment {

    private ListView mListView;

    /**
     * The group's conditions are ANDed, so a trip is kept only if its status differs from all five
     * values. Not_Found_Passenger is excluded here and is also missing from HistoryFragment's
     * status list, so those trips appear on neither tab.
     */
    public static RealmQuery<Trip> getRidesQuery(Context context, Realm realm) {

        return realm
                .where(Trip.class)
                .isNotNull("id")
                .equalTo("userId", UserService.getInstance().getCurrentUser().id)
                .isNotNull("createdAt")
                .beginGroup()
                    .notEqualTo("status", TripStatus.Completed_By_Passenger)
                    .notEqualTo("status", TripStatus.Completed)
                    .notEqualTo("status", TripStatus.Cancelled_By_Passenger)
                    .notEqualTo("status", TripStatus.Cancelled_By_System)
                    .notEqualTo("status", TripStatus.Not_Found_Passenger)
                .endGroup()
            ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rides, container, false);
        mListView = v.findViewById(R.id.listView);
        mListView.setEmptyView(v.findViewById(R.id.empty));
        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
        // The adapter is attached only when the list has no RidesAdapter yet, so a repeated
        // onStart on the same view keeps the existing results.
        if (mListView != null && !(mListView.getAdapter() instanceof RidesAdapter)) {

            RealmResults<Trip> trips = getRidesQuery(getActivity(), getRealmForView())
                    .sort("objectId", Sort.DESCENDING)
                    .findAll();

            // RidesAdapter needs a FragmentActivity to show the cancel dialog and start tracking.
            RidesAdapter adapter = new RidesAdapter(getActivity(), trips);
            mListView.setAdapter(adapter);
        }
    }
}
