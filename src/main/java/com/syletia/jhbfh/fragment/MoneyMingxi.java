/*
 * Lists the user's money records ten rows at a time, with pull-to-refresh and automatic load-more.
 * setListViewData posts a JSON request built from the stored uid and the current first/second
 * window. It appends the parsed records to moneyMingxiBean and calls myAdapter, which either
 * creates the adapter with that list or notifies the existing one. A refresh clears the list and
 * resets the window to 1 and 10, while a load-more moves both bounds up by ten before fetching. An
 * empty reply stops the refresh and marks loading as complete on the refresh view.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.MoneyMingxiBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

/**
 * desc   : 我的金额：金额明细
 */
public class MoneyMingxi extends BaseFragment {

    private ListView money_list;
    private XRefreshView refresh;

    public static MoneyMingxi newInstance() {
        return new MoneyMingxi();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_mingxi, container, false);
        money_list= (ListView) view.findViewById(R.id.money_list);
        refresh = (XRefreshView) view.findViewById(R.id.refresh);
        // The back button hands the host activity RESULT_CANCELED with the extra "result" set to
        // "1" before finishing it.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", "1");
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();

            }
        });
        // The first page is requested at once with first = 1 and second = 10; the field
        // initializers have already run when the instance was constructed.
        setListViewData();

        // With auto load-more on, the refresh view calls onLoadMore when the list is scrolled to
        // its end.
        refresh.setAutoLoadMore(true);
        refresh.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {

            @Override
            public void onRefresh() {

                // The Handler is created on the thread running this callback and runs the block
                // after 100 ms.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Clearing the list and passing it to myAdapter empties the shown rows
                        // before the new fetch. This is the same list object the adapter was
                        // created with.
                        moneyMingxiBean.clear();
                        myAdapter(moneyMingxiBean);
                        first = 1;
                        second = 10;
                        setListViewData();
                        refresh.stopRefresh();
                        // setLoadComplete(false) re-enables load-more after an earlier empty reply
                        // switched it off with setLoadComplete(true).
                        refresh.setLoadComplete(false);
                    }
                }, 100);
            }

            @Override
            public void onRefresh(boolean isPullDown) {
            }

            @Override
            public void onLoadMore(boolean isSilence) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Example: the window 1–10 becomes 11–20, and then 21–30. stopLoadMore
                        // closes the footer before the request is sent.
                        first = first + 10;
                        second = second + 10;
                        refresh.stopLoadMore();
                        setListViewData();
                    }
                }, 100);
            }

            @Override
            public void onRelease(float direction) {
            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {
            }
        });
        return view;
    }

    /**
     * Rows from every page fetched since the last refresh accumulate here; this list is the one
     * handed to the adapter.
     */
    private ArrayList<MoneyMingxiBean> moneyMingxiBean = new ArrayList<>();
    /**
     * These are sent as "start" and "end". Both always move by the same amount and reset together,
     * so second stays nine above first.
     */
    private int first = 1;
    private int second  = 10;

    public void setListViewData() {
        // LinkedHashMap keeps the keys in insertion order (uid, start, end), and Gson serializes
        // the map in that order.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        String uid = SharedPreferencesUtils.getStringValue("uid");
        map.put("uid", uid);
        map.put("start", first + "");
        map.put("end", second + "");

        // The action name "getrbmoneylist" and the parameter map are wrapped in one bean, which
        // Gson turns into the JSON body below.
        InternetBean bean = new InternetBean("getrbmoneylist", map);

        OkHttpUtils.postString().url("http://203.0.113.20:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network error is only logged; the list, the adapter and the refresh
                        // view are left as they were.
                        e.printStackTrace();

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // CRLF pairs are stripped first, so a reply made only of line breaks is
                        // treated as empty.
                        String s = response.replace("\r\n", "");
                        if (!"".equals(s)) {
                            // A TypeToken is needed because the generic element type of ArrayList
                            // is erased at runtime.
                            Type groupTypeToken = new TypeToken<ArrayList<MoneyMingxiBean>>() {
                            }.getType();
                            try {
                                moneyMingxiBean.addAll(App.getGson().fromJson(s, groupTypeToken));
                            } catch (Exception e) {
                                // If parsing fails, a toast is shown when the fragment is still
                                // attached, and myAdapter still runs with the rows already held.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "获取信息失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                            myAdapter(moneyMingxiBean);

                        } else {
                            // An empty reply means no more rows, so the refresh animation stops
                            // and loading is marked complete.
                            refresh.stopRefresh();
                            refresh.setLoadComplete(true);
                        }
                    }
                });
    }

    /**
     * The adapter is created on the first call to myAdapter; later calls only notify it.
     */
    BaseListViewAdapter adapter;

    private void myAdapter(ArrayList<MoneyMingxiBean> lists) {
        if (adapter == null) {
            adapter = new BaseListViewAdapter<MoneyMingxiBean>(lists,
                    R.layout.item_money_mingxi_list) {

                @Override
                protected void convert(MyListViewHolder holder, MoneyMingxiBean item,
                                        int position) {
                    ((TextView) holder.getView(R.id.shuoming)).setText(TextUtils.isEmpty(item.remark) ? "" : item.remark.trim());

                    // The bracketed dot matches a literal ".", so "10:05:00.0" displays as
                    // "10:05:00"; a ctime without a dot is shown whole.
                    String[] time = item.ctime.split("[.]");
                    ((TextView) holder.getView(R.id.time)).setText(TextUtils.isEmpty(time[0]) ? "" : time[0]);
                    // A payout of "1" shows the amount as it is and "2" adds a minus sign; for any
                    // other value, the money view is not set for this row.
                    if ("1".equals(item.payout)) {
                        ((TextView) holder.getView(R.id.money)).setText(TextUtils.isEmpty(item.money) ? "" : "" + item.money.trim());
                    } else if ("2".equals(item.payout)) {
                        ((TextView) holder.getView(R.id.money)).setText(TextUtils.isEmpty(item.money) ? "" : "-" + item.money.trim());
                    }
                    ((TextView) holder.getView(R.id.is_uccess)).setText(TextUtils.isEmpty(item.balance) ? "" : "" + item.balance.trim());


                }
            };
            money_list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing happens here; data is loaded from onCreateView and the refresh listener.
     */
    @Override
    protected void lazyLoad(){

    }
}
