/*
 * Red-packet claim screen: the message id arrives in the intent as "tid", and tapping the receive
 * button posts it with the stored uid to the JSON endpoint. The reply is parsed as a list of
 * ResultState and the first entry's result picks the toast: "ok" for success, "received" for
 * already claimed, anything else for failure.
 */
package com.syletia.jhbfh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

/**
 * 领取红包
 */
public class PayRedActivity extends BaseActivity {

    /**
     * Null when the intent carries no "tid" extra; it is sent as it is in the request map.
     */
    private String tid; //消息id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_red);
        tid = getIntent().getStringExtra("tid");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiveRedPacket();
            }
        });
    }

    private void receiveRedPacket() {
        // LinkedHashMap keeps insertion order, so uid is serialized before tid.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
        map.put("tid", tid);
        InternetBean bean = new InternetBean("receiveredpacket", map);
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A network error shows a connection failure toast and leaves the screen
                        // open, so the user can tap the button again.
                        Toast.makeText(PayRedActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // CRLF pairs are stripped before parsing.
                        String s = response.replace("\r\n", "");
                        try {
                            Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                            }.getType();
                            ArrayList<ResultState> list = App.getGson().fromJson(s, groupTypeToken);
                            // Only the first element is read; an empty list, a null parse or
                            // malformed JSON throws inside the try and ends in the failure toast.
                            String result = list.get(0).result;
                            // Comparing from the constant side sends a null result to the failure
                            // branch instead of throwing.
                            if ("ok".equals(result)) {
                                Toast.makeText(PayRedActivity.this, "领取成功", Toast.LENGTH_SHORT).show();
                            } else if ("received".equals(result)) {
                                Toast.makeText(PayRedActivity.this, "已领取", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PayRedActivity.this, "领取失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(PayRedActivity.this, "领取失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
