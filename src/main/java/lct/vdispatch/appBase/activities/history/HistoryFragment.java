/*
 * Shows the current user's finished trips, completed or cancelled, newest objectId first, and
 * opens trip details when a row is tapped. onCreateView wires the list, its empty view and the
 * click listener. onStart then builds the Realm query and adapter.
 */
package lct.vdispatch.appBase.activities.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private HistoryAdapter mAdapter;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_history, container, false);

        mListView = v.findViewById(R.id.listView);
        mListView.setEmptyView(v.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
        // The adapter is attached only when the list has no HistoryAdapter yet, so later onStart
        // calls on the same view keep the existing results instead of querying again.
        if (mListView != null && !(mListView.getAdapter() instanceof HistoryAdapter)) {

            // Keeps the current user's trips that have an id and createdAt and whose status is one
            // of four finished values; the or-group is ANDed with the other conditions.
            RealmResults<Trip> trips = getRealmForView()
                    .where(Trip.class)
                    .isNotNull("id")
                    .equalTo("userId", UserService.getInstance().getCurrentUser().id)
                    .isNotNull("createdAt")
                    .beginGroup()
                        .equalTo("status", TripStatus.Completed)
                        .or().equalTo("status", TripStatus.Completed_By_Passenger)
                        .or().equalTo("status", TripStatus.Cancelled_By_Passenger)
                        .or().equalTo("status", TripStatus.Cancelled_By_System)
                    .endGroup()
                    .sort("objectId", Sort.DESCENDING)
                    .findAll();

            mAdapter = new HistoryAdapter(getActivity(), trips);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // position is valid for mAdapter because it is the adapter attached to the clicked
            // list in onStart.
            Trip trip = mAdapter.getItem(position);
            startActivity(TripDetailsActivity.createIntent(activity, trip));
        }
    }
}
