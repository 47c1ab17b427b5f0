/*
 * Shows the signed-in user's orders in a list fetched from a remote HTTP endpoint. The user id
 * comes from shared preferences, and Gson parses the JSON reply into a list of orderEveryDayBean
 * rows. Each successful reply builds a new adapter, and a loading dialog is shown while the
 * request runs. The refresh view repeats the same request. Tapping a row opens
 * OrderEvertDayActivity with the date part of that order's stime. Tapping the title opens
 * MoneySystemActivity with a stored URL.
 */
package com.syletia.jhbfh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.OrderEvertDayActivity;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.orderEveryDayBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.MainDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;

/***
 * 我的订单
 */
public class MainOrder extends BaseFragment {

    private ListView order_new_list;
    private TextView tv_name;
    private MainDialog alertDialog;
    /**
     * Holds the list behind the adapter now on screen, so the item click handler reads the bean at
     * the same position the user tapped.
     */
    private ArrayList<orderEveryDayBean> everyDayBeanListItem;
    /**
     * Holds the last parsed reply; it is null until the first parse and is replaced by each new
     * one.
     */
    ArrayList<orderEveryDayBean> orderEveryDayBeen;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        tv_name = ((TextView) view.findViewById(R.id.tv_name));
        order_new_list = ((ListView) view.findViewById(R.id.listview));

        // Each refresh sends a new request, and a successful reply replaces the whole adapter.
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOrderEveryDayDate();
            }
        });
        //设置标题
        tv_name.setText("订单");
        tv_name.setFocusable(true);
        tv_name.requestFocus();
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("url",SharedPreferencesUtils.getStringValue("ideaUrl"));
                intent2ActivityWithValue(MoneySystemActivity.class,intent,false);
            }
        });
        // The dialog must exist before the first request, because isShow does nothing while
        // alertDialog is null.
        showDialog();
        //获得订单每天订单数量列表
        setOrderEveryDayDate();
        return view;
    }

    /***
     * 获得订单每天订单数量列表
     */
    private void setOrderEveryDayDate() {

        isShow(true);
        String url ="http://203.0.113.1:8090/getorderlist.ashx";
        // Sends the stored uid with fixed start "0" and end "100" parameters; the callback methods
        // update the views directly.
        OkHttpUtils.get()
                .url(url)
                .addParams("uid", SharedPreferencesUtils.getStringValue("uid"))
                .addParams("start", "0")
                .addParams("end", "100")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                        // On a network error the dialog is only hidden, so the list keeps whatever
                        // it showed before.
                        isShow(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        String s = response.replace("/r/n","");
                        // The anonymous TypeToken subclass keeps the generic type
                        // ArrayList<orderEveryDayBean>, so Gson builds beans rather than generic
                        // maps.
                        Type groupTypeToken = new TypeToken<ArrayList<orderEveryDayBean>>() {
                        }.getType();
                        // A reply Gson cannot parse hides the dialog, shows a toast and returns,
                        // which leaves the current adapter in place.
                        try {
                            orderEveryDayBeen = App.getGson().fromJson(s, groupTypeToken);
                        } catch (Exception e) {
                            isShow(false);
                            Toast.makeText(getActivity(), "订单获取失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        orderEveryDayAdapter(orderEveryDayBeen);
                    }
                });
    }

    /***
     * 适配器
     * @param orderEveryDayBeen
     */
    private void orderEveryDayAdapter(ArrayList<orderEveryDayBean> orderEveryDayBeen) {
        // Kept in a field so the click listener below indexes the same list the adapter draws
        // from.
        everyDayBeanListItem = orderEveryDayBeen;
        // Each row maps its fields to text views, and any null or empty field becomes an empty
        // string.
        BaseListViewAdapter<orderEveryDayBean> adapter = new BaseListViewAdapter<orderEveryDayBean>(orderEveryDayBeen,R.layout.item_order_list2) {
            @Override
            protected void convert(MyListViewHolder holder, orderEveryDayBean everyDayBean, int position) {

                ((TextView)holder.getView(R.id.logistics)).setText(TextUtils.isEmpty(everyDayBean.logisticsName) ? "":""+everyDayBean.logisticsName);
                ((TextView)holder.getView(R.id.consignee)).setText(TextUtils.isEmpty(everyDayBean.city) ? "":everyDayBean.city);
                ((TextView)holder.getView(R.id.name)).setText(TextUtils.isEmpty(everyDayBean.consigneeName) ? "":everyDayBean.consigneeName);
                ((TextView)holder.getView(R.id.phone)).setText(TextUtils.isEmpty(everyDayBean.consigneePhone) ? "":everyDayBean.consigneePhone);
                ((TextView)holder.getView(R.id.collection)).setText(TextUtils.isEmpty(everyDayBean.collectionPrice) ? "":everyDayBean.collectionPrice);
                ((TextView)holder.getView(R.id.usercollection)).setText(TextUtils.isEmpty(everyDayBean.money) ? "":everyDayBean.money);
                // Only the exact string "1" shows the marker; any other value, null included,
                // hides it. Both branches are needed because ListView reuses row views that may
                // still show an earlier row's state.
                if("1".equals(everyDayBean.lockflag)){
                    ((TextView)holder.getView(R.id.isjiesuo)).setVisibility(View.VISIBLE);
                }else{
                    ((TextView)holder.getView(R.id.isjiesuo)).setVisibility(View.GONE);
                }
                if("1".equals(everyDayBean.arriveflag)){
                    ((ImageView) holder.getView(R.id.arriveflag)).setVisibility(View.VISIBLE);
                }else{
                    ((ImageView) holder.getView(R.id.arriveflag)).setVisibility(View.GONE);
                }

                ((TextView)holder.getView(R.id.goodsname)).setText(TextUtils.isEmpty(everyDayBean.goodsname) ? "":everyDayBean.goodsname);
                ((TextView)holder.getView(R.id.num)).setText(TextUtils.isEmpty(everyDayBean.num) ? "":everyDayBean.num);
            }
        };
        order_new_list.setAdapter(adapter);
        // The dialog is hidden only after the new adapter is set.
        isShow(false);

        // The listener is set again on every load; it reads everyDayBeanListItem, not the
        // orderEveryDayBeen parameter.
        order_new_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent();
                // Keeps the text before the first space, for example "abc def" becomes "abc"; a
                // value with no space is passed whole.
                String stime = everyDayBeanListItem.get(i).stime.split(" ")[0];
                intent.putExtra("orderTime",stime);
                intent.setClass(getActivity(), OrderEvertDayActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Any exception from creating the dialog is ignored, which leaves alertDialog null, so every
     * later isShow call does nothing.
     */
    private void showDialog(){

        try {
            alertDialog = new MainDialog(getActivity(), false);
        } catch (Exception e) { }
    }

    /**
     * Shows the dialog for true and cancels it for false; with no dialog it does nothing.
     */
    private void isShow(boolean b) {

        if (alertDialog!= null) {

            if (b) {
                alertDialog.show();
            } else {
                alertDialog.cancel();
            }
        }
    }

    @Override
    protected void lazyLoad() {

    }
}
