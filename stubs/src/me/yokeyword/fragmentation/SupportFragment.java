/*
 * Stand-in for the Fragmentation library's SupportFragment, which no registry serves.
 * Only the members that the app calls: start (for a result), pop, and visibility callbacks.
 */
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Records container, starter and request code so that start hides this fragment under the new one;
 * a result set before pop reaches the starter's onFragmentResult once it is shown again.
 */
public class SupportFragment extends Fragment {
    int containerId;
    SupportFragment starter;
    int requestCode = -1;
    int resultCode;
    Bundle resultData;
    Object[] pendingResult;

    public void start(SupportFragment toFragment) {
        toFragment.containerId = containerId;
        toFragment.starter = this;
        getFragmentManager().beginTransaction().hide(this).add(containerId, toFragment)
                .addToBackStack(null).commit();
    }

    public void startForResult(SupportFragment toFragment, int requestCode) {
        toFragment.requestCode = requestCode;
        start(toFragment);
    }

    public void pop() {
        if (getActivity() instanceof SupportActivity) {
            ((SupportActivity) getActivity()).popTop();
        }
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    public void onSupportVisible() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onSupportVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (pendingResult != null) {
                Object[] r = pendingResult;
                pendingResult = null;
                onFragmentResult((Integer) r[0], (Integer) r[1], (Bundle) r[2]);
            }
            onSupportVisible();
        }
    }
}
