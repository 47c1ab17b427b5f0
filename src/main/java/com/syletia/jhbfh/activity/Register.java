/*
 * Registration and login host that shows the Login fragment as its root.
 */
package com.syletia.jhbfh.activity;

import com.syletia.jhbfh.fragment.Login;

import me.yokeyword.fragmentation.SupportFragment;

public class Register extends HostActivity {

    @Override
    protected SupportFragment rootFragment() {
        return Login.newInstance();
    }
}
