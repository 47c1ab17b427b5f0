/*
 * Stand-in for the Fragmentation library's SupportActivity, which no registry serves.
 * Only the members that the app calls: a root fragment and a back key that pops the fragment stack.
 */
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {

    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        toFragment.containerId = containerId;
        getSupportFragmentManager().beginTransaction().add(containerId, toFragment).commit();
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        if (!popTop()) {
            finish();
        }
    }

    /** Pops the top fragment when more than one is on the stack; false on the root. */
    boolean popTop() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        SupportFragment top = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment && !f.isHidden()) {
                top = (SupportFragment) f;
            }
        }
        if (top != null && top.starter != null && top.requestCode >= 0) {
            top.starter.pendingResult = new Object[]{top.requestCode, top.resultCode, top.resultData};
        }
        fm.popBackStack();
        return true;
    }
}
