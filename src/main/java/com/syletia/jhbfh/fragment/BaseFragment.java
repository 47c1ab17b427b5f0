/*
 * Shared fragment base with helpers for starting activities, posting forms to the RongBao endpoint
 * with replies delivered on the UI thread, fetching and parsing the bound-card list, and toggling
 * the loading view of whichever supported host activity is present. Subclasses build a form body,
 * call postRongBao or postCardList, and handle the reply string in the callback.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.activity.HostActivity;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.bean.BankCardBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseFragment extends SupportFragment {

    protected abstract void lazyLoad();

    public void intent2Activity(Class<?> cls, boolean finishThis) {
        intent2ActivityWithValue(cls, new Intent(), finishThis);
    }

    public void intent2ActivityWithValue(Class<?> cls, Intent intent, boolean finishThis) {
        // Callers may fill extras on the intent beforehand; only its target class is set here.
        intent.setClass(getActivity(), cls);
        startActivity(intent);
        // This activity is finished only after the new one has been started.
        if (finishThis) {
            getActivity().finish();
        }
    }

    /**
     * 融宝接口的回复，在UI线程调用；网络失败时json为null
     */
    protected interface RongBaoCallback {
        void onReply(String json);
    }

    /**
     * 向融宝接口提交表单，回复交给callback（页面已关闭则不再回调）
     */
    protected void postRongBao(RequestBody body, final RongBaoCallback callback) {
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.1:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        // enqueue runs the call on an OkHttp worker thread, so the callbacks below must not touch
        // views directly.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure delivers null, which each caller checks before parsing.
                reply(null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read fully here, on the worker thread.
                reply(response.body().string());
            }

            private void reply(final String json) {
                // A fragment that is no longer attached has no activity, and the reply is then
                // dropped without calling back.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Switching to the UI thread lets onReply update views and show toasts.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReply(json);
                    }
                });
            }
        });
    }

    /**
     * 融宝：会员绑定的银行卡列表，回复交给callback
     */
    protected void postCardList(RongBaoCallback callback) {
        // The stored "rbnum" value is sent as the member number, with an empty customer member id.
        postRongBao(new FormEncodingBuilder()
                .add("state", "Pmember_BindCard_List")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .build(), callback);
    }

    /**
     * 解析银行卡列表；没有回复或无法解析时为null
     */
    protected static ArrayList<BankCardBean> toCardList(String json) {
        // Gson returns null for a null json, and malformed JSON throws and is caught, so both
        // cases give null.
        try {
            return App.getGson().fromJson(json, new TypeToken<ArrayList<BankCardBean>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 加载框，HostActivity、MoneyActivity和MoneySystemActivity里都会用到
     */
    protected static void isShow(Activity activity, boolean show) {
        // Host types are checked in this order; any other activity, or null, leaves the loading
        // view untouched.
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).isShow(show);
        } else if (activity instanceof MoneyActivity) {
            ((MoneyActivity) activity).isShow(show);
        } else if (activity instanceof MoneySystemActivity) {
            ((MoneySystemActivity) activity).isShow(show);
        }
    }
}
