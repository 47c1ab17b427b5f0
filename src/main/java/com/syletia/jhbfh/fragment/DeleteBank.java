package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;

/**
 * 解绑银行卡
 */
public class DeleteBank extends BaseFragment {
    private Button btn_unbind;
    private String bindId;

    public static DeleteBank newInstance(String bindId) {
        DeleteBank fragment = new DeleteBank();
        Bundle bundle = new Bundle();
        bundle.putString("bindId", bindId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deletebank, container, false);
        bindId = getArguments().getString("bindId");
        btn_unbind = (Button) view.findViewById(R.id.btn_unbind);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        btn_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("确定解绑该银行卡?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                unBind();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
        return view;
    }

    private void isShow(Activity activity, boolean show) {
        if (activity instanceof Setting) {
            ((Setting) activity).isShow(show);
        } else if (activity instanceof MoneyActivity) {
            ((MoneyActivity) activity).isShow(show);
        }
    }

    private void unBind() {
        final Activity activity = getActivity();
        isShow(activity, true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_UnBindCard")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("bind_id", bindId)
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
                isShow(activity, false);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                isShow(activity, false);
                if (!json.contains(":"))
                    return;
                final String[] result = json.split(":");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result[1], Toast.LENGTH_LONG).show();
                        if ("0000".equals(result[0])) {
                            pop();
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
