/*
 * Hosts FaHuoFragment as the root fragment inside HostActivity's layout and loading view.
 */
package com.syletia.jhbfh.activity;

import com.syletia.jhbfh.fragment.FaHuoFragment;

import me.yokeyword.fragmentation.SupportFragment;

public class FahuoActivity extends HostActivity {

    @Override
    protected SupportFragment rootFragment() {
        return FaHuoFragment.newInstance();
    }
}
