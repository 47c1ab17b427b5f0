/*
 * Lists the member cards already linked to the logged-in user and opens the binding screen. Each
 * onResume posts a JSON request built from the stored uid. The reply is parsed into BankBean
 * objects and shown through a list adapter, so the list reloads whenever the user returns from
 * BindTianlongCard. The add link opens BindTianlongCard only when a uid is stored. Back finishes
 * the whole activity rather than popping one fragment.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.BankBean;
import com.syletia.jhbfh.bean.BankCardBean;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class BindTianlongCardList extends BaseFragment {
    private ListView listview;
    private BaseListViewAdapter adapter;
    private TextView add;

    public static BindTianlongCardList newInstance() {
        return new BindTianlongCardList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bindtianlonglist, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        add = (TextView) view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty uid means no login data, so the user is asked to log in again
                // instead of opening the binding screen.
                if(SharedPreferencesUtils.getStringValue("uid")!=null&&SharedPreferencesUtils.getStringValue("uid").length()>0)
                start(BindTianlongCard.newInstance());
                else
                    Toast.makeText(getActivity(),"获取信息失败，请重新登录",Toast.LENGTH_LONG).show();
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * Builds the gettabbank request with the uid and tip 1 and sends it as the JSON form of
     * InternetBean.
     */
    private void initDate() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
        map.put("tip", "1");
        InternetBean bean = new InternetBean("gettabbank", map);
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Network errors only print a stack trace, leaving any list already shown
                        // in place.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.replace("\r\n", "");
                        // A reply containing the word result is treated as an error object rather
                        // than a card list.
                        if (s.contains("result"))
                            Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
                        else {
                            Type groupTypeToken = new TypeToken<ArrayList<BankBean>>() {
                            }.getType();
                            ArrayList<BankBean> bean = App.getGson().fromJson(s, groupTypeToken);
                            initView(bean);
                        }
                    }
                });
    }

    private void initView(ArrayList<BankBean> list) {
        // Each row shows the card name, the last four characters of cardnum (e.g. 6222001234 shows
        // 1234) and the member number after the label 会员卡.
        adapter = new BaseListViewAdapter<BankBean>(list, R.layout.item_bankcard) {
            @Override
            protected void convert(MyListViewHolder holder, BankBean item, int position) {
                ((TextView) holder.getView(R.id.backname)).setText(item.cardname);
                String num = item.cardnum.substring(item.cardnum.length() - 4, item.cardnum.length());
                ((TextView) holder.getView(R.id.backnum)).setText(num);
                String vip = item.vip;
                ((TextView) holder.getView(R.id.phone)).setText("会员卡"  + vip);
            }
        };
        listview.setAdapter(adapter);
    }

    private void doDelete(BankCardBean bean) {
        // Opens DeleteBank for the card's bind_id.
        start(DeleteBank.newInstance(bean.bind_id));
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView refreshes the list each time the fragment comes
        // back into view, including right after a card was bound.
        initDate();
    }
}
