/*
 * Sets a six-digit payment password. initView wires the two input fields and the buttons; OK runs
 * check() and, if it passes, setPwd() builds a form with the stored "rbnum" member number and
 * hands it to postPwd. postPwd shows the host's loading state and waits for a reply of the form
 * "code:message". It toasts the message and, for code "0000", calls onPwdSet and then finishes the
 * activity. The steps are protected methods, so a subclass can reuse the view and replace single
 * steps.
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
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

/**
 * 设置支付密码
 */
public class SetPayPass extends BaseFragment {
    /**
     * Protected so that subclasses reusing initView can read the entered password.
     */
    protected EditText et_pass;
    protected EditText et_pass2;

    public static SetPayPass newInstance() {
        return new SetPayPass();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView(inflater.inflate(R.layout.fragment_setpaypass, container, false));
    }

    /**
     * 两个密码框、返回键和确定键（忘记支付密码页也用）
     */
    protected View initView(View view) {
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        et_pass2 = (EditText) view.findViewById(R.id.et_pass2);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    setPwd();
                }
            }
        });
        return view;
    }

    /**
     * Both inputs are trimmed first, so " 123456 " passes. The first must be exactly six digits,
     * so "12345" and "12345a" fail, and the second must equal it.
     */
    protected boolean check() {
        String pass = et_pass.getText().toString().trim();
        String pass2 = et_pass2.getText().toString().trim();
        if (!pass.matches("\\d{6}")) {
            Toast.makeText(getActivity(), "支付密码为6位数字", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!pass.equals(pass2)) {
            Toast.makeText(getActivity(), "两次输入的密码不一致", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    protected void setPwd() {
        postPwd(new FormEncodingBuilder()
                .add("state", "Pmember_SetPWD")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("password", et_pass.getText().toString().trim())
                .build());
    }

    /**
     * 提交支付密码，提示回复"code:message"的message，code为0000时关闭页面
     */
    protected void postPwd(RequestBody body) {
        // Casts the host to Setting, so this fragment must run inside that activity.
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        postRongBao(body, new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                setting.isShow(false);
                // A null reply or one without a colon only hides the loading state, with no
                // message.
                if (json == null || !json.contains(":"))
                    return;
                // For a reply "0000:ok" this gives code "0000" and message "ok".
                String[] result = json.split(":");
                Toast.makeText(setting, result[1], Toast.LENGTH_LONG).show();
                if ("0000".equals(result[0])) {
                    // The hook runs before finish, so a subclass can still act while the activity
                    // is open.
                    onPwdSet();
                    setting.finish();
                }
            }
        });
    }

    /**
     * 密码已设好，关闭页面之前
     */
    protected void onPwdSet() {

    }

    @Override
    protected void lazyLoad() {

    }
}
