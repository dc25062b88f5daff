/*
 * Base dialog fragment that sends dialog creation through an overridable createDialog hook and
 * lends subclasses a Realm tied to the view's lifetime. The mIsFragmentViewDestroyed flag is
 * cleared in each creation callback and set in onDestroyView, which also closes the Realm. After
 * that, getRealmForView returns null. Retained instances have their dialog dismissed silently when
 * the view is destroyed.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import io.realm.Realm;

public class BaseDialogFragment extends AppCompatDialogFragment {
    private Realm mRealmForView;
    private boolean mIsFragmentViewDestroyed;

    /**
     * Opens the default Realm lazily on first call and reuses it. After the view is destroyed it
     * closes any leftover instance and returns null, so callers must check for null.
     */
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
    public void onCreate(Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        Dialog dialog = createDialog(savedInstanceState);
        // A subclass that returns null falls back to the standard dialog.
        if (dialog == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            return dialog;
        }
    }

    protected Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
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
        // A retained fragment's dialog is dismissed without sending its dismiss message.
        if (getRetainInstance()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setDismissMessage(null);
                dialog.dismiss();
            }
        }
        super.onDestroyView();
        mIsFragmentViewDestroyed = true;
        // Closing here pairs with the lazy open in getRealmForView, so each view lifetime gets its
        // own instance.
        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }

    public boolean isFragmentViewDestroyed() {
        return mIsFragmentViewDestroyed;
    }
}
