/*
 * Opens the order detail fragment with the MyOrderBean passed in the intent under the "bean"
 * extra.
 */
package com.syletia.jhbfh.activity;

import com.syletia.jhbfh.bean.MyOrderBean;
import com.syletia.jhbfh.fragment.OrderMingxiFragment;

import me.yokeyword.fragmentation.SupportFragment;

public class OrderMingxiActivity extends HostActivity {

    @Override
    protected SupportFragment rootFragment() {
        return OrderMingxiFragment.newInstance((MyOrderBean) getIntent().getSerializableExtra("bean"));
    }
}
