/*
 * Reset-pay-password page built on SetPayPass: it adds an SMS code field and a send button,
 * requests the code through the RongBao endpoint, and after a "0000" reply starts a 120-second
 * countdown that disables the button. Validation checks the code before the parent's checks, the
 * reset posts member number, code and new password through the parent's postPwd, and onPwdSet
 * stops the countdown.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;

/**
 * 忘记支付密码
 */
public class ChangePaySetting extends SetPayPass {
    private EditText et_code;
    private Button btn_code;
    private TimeCount timeCount;

    public static ChangePaySetting newInstance() {
        return new ChangePaySetting();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent's initView runs on this layout first; the code field and button are looked up
        // after it.
        View view = initView(inflater.inflate(R.layout.fragment_changepaysetting, container, false));
        et_code = (EditText) view.findViewById(R.id.et_code);
        btn_code = (Button) view.findViewById(R.id.btn_code);
        //发送验证码
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = btn_code.getText().toString();
                // The button label acts as state: a send starts only when it reads the initial or
                // retry text, so taps during the countdown, when it shows the seconds left, do
                // nothing.
                if (string.equals("发送验证码") || string.equals("重新发送")) {
                    sendMessage();
                }
            }
        });
        return view;
    }

    @Override
    protected boolean check() {
        // An empty or whitespace-only code stops validation before the parent's checks run.
        if ("".equals(et_code.getText().toString().trim())) {
            Toast.makeText(getActivity(), "验证码没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
        return super.check();
    }

    /**
     * 发送短信
     */
    private void sendMessage() {
        // The cast relies on this page being hosted by Setting, whose loading view is used.
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        // The mobile number sent is the value stored under "mem_id", and the member number is the
        // one stored under "rbnum".
        RequestBody body = new FormEncodingBuilder()
                .add("state", "GetPhoneVCode")
                .add("vcode_channal", "1")
                .add("Mobile", SharedPreferencesUtils.getStringValue("mem_id"))
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cert_no", "")
                .build();
        postRongBao(body, new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                setting.isShow(false);
                // A null reply from a network failure, or one without a colon, is ignored once the
                // loading view is hidden.
                if (json == null || !json.contains(":"))
                    return;
                // The reply has the form code:message; e.g. "0000:x" splits into "0000" and "x",
                // and any other code shows its message part as the toast.
                String[] str = json.split(":");
                if (str[0].equals("0000")) {
                    startCount();
                    Toast.makeText(setting, "短信发送成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(setting, str[1], Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 重置支付密码
     */
    @Override
    protected void setPwd() {
        // Code and new password are trimmed before they are posted.
        postPwd(new FormEncodingBuilder()
                .add("state", "Pmember_ResetPWD")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("phone_vcode", et_code.getText().toString().trim())
                .add("password", et_pass.getText().toString().trim())
                .build());
    }

    @Override
    protected void onPwdSet() {
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /**
     * 120s倒计时
     */
    private void startCount() {
        // The timer is created once and kept; a later send calls start again on the same instance.
        if (timeCount == null) {
            timeCount = new TimeCount(1000 * 120) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    updCodeTime(currentTime + "");
                }

                @Override
                public void onFinish() {
                    updCodeTime("重新发送");
                }
            };
            timeCount.start();
        } else {
            timeCount.start();
        }
    }

    /**
     * 更新倒计时
     */
    public void updCodeTime(String timeCode) {
        // The retry text re-enables the button; any other value is taken as seconds left, e.g.
        // "45" shows "还有45秒" with the button disabled.
        if (timeCode.equals("重新发送")) {
            btn_code.setEnabled(true);
            btn_code.setText(timeCode);
        } else {
            btn_code.setEnabled(false);
            btn_code.setText("还有" + timeCode + "秒");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops ticks from updating a button whose view has been destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }
}
