/*
 * Shows the member's balance and a second amount, and opens other screens from four rows.
 * onCreateView binds the views and then calls initDate, which sets the click listeners and then
 * calls initView. initView calls the host activity's isShow(true), posts a form request built with
 * the stored member number, and, when the request ends, calls isShow(false) and splits the
 * colon-separated reply to fill both text views. The host must be a MoneyActivity, because
 * initView casts getActivity() to that type.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;

/**
 * desc   : 我的金额
 */
public class MoneyFragment extends BaseFragment {

    /**
     * money receives the second colon-separated part of the reply (parts[1]) and dongjiemoney the
     * third (parts[2]).
     */
    private TextView money,dongjiemoney;
    private LinearLayout chongzhi, tixian, mingxi, zhifu;

    public static MoneyFragment newInstance() {
        return new MoneyFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money, container, false);
        money = (TextView) view.findViewById(R.id.money);
        chongzhi = (LinearLayout) view.findViewById(R.id.chongzhi);
        tixian = (LinearLayout) view.findViewById(R.id.tixian);
        mingxi = (LinearLayout) view.findViewById(R.id.mingxi);
        dongjiemoney = (TextView) view.findViewById(R.id.dongjiemoney);
        zhifu = (LinearLayout) view.findViewById(R.id.zhifu);
        // This runs after every findViewById above, because initDate attaches listeners to these
        // fields and the response callback writes to money and dongjiemoney.
        initDate();
        return view;
    }

    private void initDate() {
        chongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-up row and the pay row open the same fragment type and differ only in
                // the string passed to newInstance.
                start(PayAndCharge.newInstance("充值"));
            }
        });
        zhifu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(PayAndCharge.newInstance("支付"));
            }
        });
        tixian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(Withdraw.newInstance());
            }
        });
        mingxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        initView();
    }

    private void initView() {
        // This is final because the callbacks below capture it, and the cast throws
        // ClassCastException if the fragment is hosted by any other activity.
        final MoneyActivity moneyActivity = (MoneyActivity) getActivity();
        moneyActivity.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // member_no is read from shared preferences under the key "rbnum", and cust_mem_id is
        // always sent as an empty string.
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_QryBalance")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .build();


        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.10:8888/RongBaoInterface.ashx")
                .post(body)
                .build();

        // enqueue runs the request asynchronously and calls back on an OkHttp worker thread, so
        // view updates are posted through runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // If the fragment is detached, getActivity() is null, the method returns, and
                // isShow(false) is not called for this failure.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moneyActivity.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read once into a string; the code below only tests it and splits it.
                final String json = response.body().string();
                try {
                    moneyActivity.isShow(false);
                    // An empty reply leaves both text views unchanged.
                    if (!"".equals(json)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: the reply "a:12.50:3.00" splits into three parts, so
                                // money shows 12.50 and dongjiemoney shows 3.00. The views are not
                                // updated if there are fewer than three parts or if parts[1]
                                // equals 操作失败, and any parts after the third are ignored.
                                if (json.contains(":")) {
                                    String[] parts = json.split(":");
                                    if (parts.length > 2 && !parts[1].equals("操作失败")){
                                        money.setText(parts[1]);
                                        dongjiemoney.setText(parts[2]);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Nothing is loaded here; the balance is requested from onCreateView instead.
     */
    @Override
    protected void lazyLoad(){

    }


}
