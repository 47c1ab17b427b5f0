/*
 * Screen that fetches the user's type from the JSON endpoint, then fills a two-page ViewPager with
 * the parsed list. It sends the stored uid wrapped in an InternetBean, shows the loading view
 * while the request runs and hides it on either outcome.
 */
package com.syletia.jhbfh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.adapter.BindBankAdapter;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.UserTyprBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.view.LoadingView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

/**
 * 绑定银行卡：储蓄卡和信用卡两页
 */
public class BindBank extends BaseActivity {

    private LoadingView loading_view; //加载框
    private ViewPager viewPager;

    /**
     * Created with the activity on the main thread, so runnables posted to it run where the
     * loading view may be touched.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindbank);
        loading_view = (LoadingView) findViewById(R.id.loading_view);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The pager stays empty until the reply arrives and sets its adapter.
        initDate();
    }

    private void initDate() {
        isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The uid comes from preferences; the whole request body is the Gson JSON of the bean.
        map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
        InternetBean bean = new InternetBean("getusertype", map);
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        isShow(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        isShow(false);
                        // CRLF pairs are stripped from the reply before it is parsed.
                        String s = response.replace("\r\n", "");
                        ArrayList<UserTyprBean> list = null;
                        try {
                            // The TypeToken keeps the generic element type, so Gson builds
                            // UserTyprBean objects rather than maps.
                            Type groupTypeToken = new TypeToken<ArrayList<UserTyprBean>>() {
                            }.getType();
                            list = App.getGson().fromJson(s, groupTypeToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A failed parse, or a reply that parses to null, falls back to an empty
                        // list, so the adapter gets a non-null list on every response.
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        // Titles are given in page order: index 0 is the savings card page, index
                        // 1 the credit card page.
                        viewPager.setAdapter(new BindBankAdapter(new String[]{"储蓄卡", "信用卡"}, BindBank.this, list));
                    }
                });
    }

    /**
     * true 开启加载框
     * false 结束加载框
     */
    public void isShow(boolean isShow) {
        if (isShow) {
            startLoading();
        } else {
            endLoading();
        }
    }

    private void startLoading() {
        // Even with a zero delay the call goes through the handler's queue, so start and end
        // requests run in the order they were posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading_view.startAnimalLoading();
            }
        }, 0);
    }

    private void endLoading() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading_view.endAnimalLoading();
            }
        }, 0);
    }
}
