package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;

import java.io.IOException;

/**
 * 忘记支付密码
 */
public class ChangePaySetting extends BaseFragment {
    private EditText et_code;
    private EditText et_pass;
    private EditText et_pass2;
    private Button btn_code;
    private Button btn_ok;
    private TimeCount timeCount;

    public static ChangePaySetting newInstance() {
        return new ChangePaySetting();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_changepaysetting, container, false);
        et_code = (EditText) view.findViewById(R.id.et_code);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        et_pass2 = (EditText) view.findViewById(R.id.et_pass2);
        btn_code = (Button) view.findViewById(R.id.btn_code);
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        //发送验证码
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = btn_code.getText().toString();
                if (string.equals("发送验证码") || string.equals("重新发送")) {
                    sendMessage();
                }
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    resetPwd();
                }
            }
        });
        return view;
    }

    private boolean check() {
        String code = et_code.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        String pass2 = et_pass2.getText().toString().trim();
        if ("".equals(code)) {
            Toast.makeText(getActivity(), "验证码没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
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

    /**
     * 发送短信
     */
    private void sendMessage() {
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder()
                .add("state", "GetPhoneVCode")
                .add("vcode_channal", "1")
                .add("Mobile", SharedPreferencesUtils.getStringValue("mem_id"))
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cert_no", "")
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.1:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                setting.isShow(false);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                setting.isShow(false);
                if (!json.contains(":"))
                    return;
                final String[] str = json.split(":");
                setting.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (str[0].equals("0000")) {
                            startCount();
                            Toast.makeText(setting, "短信发送成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(setting, str[1], Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 重置支付密码
     */
    private void resetPwd() {
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_ResetPWD")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("phone_vcode", et_code.getText().toString().trim())
                .add("password", et_pass.getText().toString().trim())
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.1:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                setting.isShow(false);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                setting.isShow(false);
                if (!json.contains(":"))
                    return;
                final String[] result = json.split(":");
                setting.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(setting, result[1], Toast.LENGTH_LONG).show();
                        if ("0000".equals(result[0])) {
                            if (timeCount != null) {
                                timeCount.cancel();
                            }
                            setting.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 120s倒计时
     */
    private void startCount() {
        if (timeCount == null) {
            timeCount = new TimeCount(1000 * 120) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    updCodeTime(currrentTime + "");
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
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    @Override
    protected void lazyLoad() {

    }
}
