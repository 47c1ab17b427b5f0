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

import java.io.IOException;

/**
 * 设置支付密码
 */
public class SetPayPass extends BaseFragment {
    private EditText et_pass;
    private EditText et_pass2;
    private Button btn_ok;

    public static SetPayPass newInstance() {
        return new SetPayPass();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setpaypass, container, false);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        et_pass2 = (EditText) view.findViewById(R.id.et_pass2);
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    setPwd();
                }
            }
        });
        return view;
    }

    private boolean check() {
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

    private void setPwd() {
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_SetPWD")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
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
                            setting.finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }
}
