/*
 * Opens one settings page chosen by the "num" intent extra; the real-name page also gets the
 * "name" and "cert_no" extras.
 */
package com.syletia.jhbfh.activity;

import com.syletia.jhbfh.fragment.BankList;
import com.syletia.jhbfh.fragment.BindTianlongCardList;
import com.syletia.jhbfh.fragment.ChangePaySetting;
import com.syletia.jhbfh.fragment.ForgetPwd;
import com.syletia.jhbfh.fragment.JudgeLoginPwdFragment;
import com.syletia.jhbfh.fragment.Realname;
import com.syletia.jhbfh.fragment.SetPayPass;
import com.syletia.jhbfh.fragment.UserInfo;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 设置项，num为设置列表的位置+1
 */
public class Setting extends HostActivity {

    @Override
    protected SupportFragment rootFragment() {
        // A missing extra gives 0, which, like any value outside 1 to 7, falls through to the
        // forgot-password page; for example num 3 opens the set pay password page.
        switch (getIntent().getIntExtra("num", 0)) {
            case 1:
                return Realname.newInstance(getIntent().getStringExtra("name"), getIntent().getStringExtra("cert_no"));
            case 2:
                return BankList.newInstance();
            case 3:
                return SetPayPass.newInstance();
            case 4:
                return ChangePaySetting.newInstance();
            case 5:
                return BindTianlongCardList.newInstance();
            case 6:
                return UserInfo.newInstance();
            case 7:
                return JudgeLoginPwdFragment.newInstance();
            default:
                return ForgetPwd.newInstance();
        }
    }
}
