/*
 * Transfers money to another member identified by mobile number. The transfer button runs check(),
 * which requires a phone number in the ValidUtils format plus a non-empty amount and password.
 * postDate then builds a form with the stored "rbnum" member number and hands it to
 * Withdraw.postMoney, which shows the loading state, reports the server reply and, for code
 * "0000", closes with a result. Back also closes through Withdraw.finishWithResult, and postMoney
 * needs this fragment to run inside MoneyActivity.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.ValidUtils;

/**
 * 转账
 */
public class ZhuanZhang extends BaseFragment {
    private EditText et_phone;//收款人手机号
    private EditText et_money;//金额
    private EditText et_pwd;//支付密码

    public static ZhuanZhang newInstance() {
        return new ZhuanZhang();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanzhang, container, false);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        et_money = (EditText) view.findViewById(R.id.et_money);
        et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        view.findViewById(R.id.btn_zhuanzhang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    postDate();
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the same "result" extra that a successful transfer sets.
                Withdraw.finishWithResult(getActivity());
            }
        });
        return view;
    }

    private void postDate() {
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_Transfer")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("to_mobile", et_phone.getText().toString())
                .add("total_fee", et_money.getText().toString())
                .add("password", et_pwd.getText().toString())
                .build();
        // Reuses the withdraw reply handling; only the toast for a reply without a colon differs.
        Withdraw.postMoney(this, body, "转账失败");
    }

    /**
     * Checks run in order and stop at the first failure, so "12345" fails the format check before
     * the amount is looked at; amount and password are checked only for being non-empty.
     */
    private boolean check() {
        String phone = et_phone.getText().toString();
        if ("".equals(phone)) {
            Toast.makeText(getActivity(), "请输入收款人手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!ValidUtils.ISPHONE(phone)) {
            Toast.makeText(getActivity(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if ("".equals(et_money.getText().toString())) {
            Toast.makeText(getActivity(), "您没有输入金额", Toast.LENGTH_SHORT).show();
            return false;
        }
        if ("".equals(et_pwd.getText().toString())) {
            Toast.makeText(getActivity(), "请输入支付密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void lazyLoad() {

    }
}
