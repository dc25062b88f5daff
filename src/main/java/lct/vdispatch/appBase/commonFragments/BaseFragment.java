/*
 * Plain fragment version of the same Realm-per-view scheme. getRealmForView opens the default
 * Realm lazily while the view exists. onDestroyView marks the view as gone and closes the Realm,
 * after which the getter returns null. Both view creation callbacks clear the flag, so a recreated
 * view can open a new instance.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.realm.Realm;

public class BaseFragment extends Fragment {
    private Realm mRealmForView;
    private boolean mIsFragmentViewDestroyed;

    public Realm getRealmForView() {
        if (isFragmentViewDestroyed()) {
            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }
            return null;
        } else {
            if (mRealmForView == null) {
                mRealmForView = Realm.getDefaultInstance();
            }
            return mRealmForView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later calls to getRealmForView return null until the next onCreateView clears this flag.
        mIsFragmentViewDestroyed = true;
        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }

    public boolean isFragmentViewDestroyed() {
        return mIsFragmentViewDestroyed;
    }
}
