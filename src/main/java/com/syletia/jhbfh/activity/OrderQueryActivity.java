/*
 * Hosts the order query fragment as HostActivity's root; OrderEvertDayActivity reuses it
 * unchanged.
 */
package com.syletia.jhbfh.activity;

import com.syletia.jhbfh.fragment.OrderQueryFragment;

import me.yokeyword.fragmentation.SupportFragment;

public class OrderQueryActivity extends HostActivity {

    @Override
    protected SupportFragment rootFragment() {
        return OrderQueryFragment.newInstance();
    }
}
