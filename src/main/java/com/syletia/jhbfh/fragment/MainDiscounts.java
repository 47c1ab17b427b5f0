/*
 * Loads the signed-in user's pushed messages and shows them in a list. Creating the view and each
 * tap on the refresh control call setPushNewsDataListView. That method posts a JSON request
 * carrying the stored uid, parses the reply into PushNewsBean items and hands them to
 * pushNewsAdapter. A MainDialog built once by showDialog is the loading indicator, which isShow
 * raises before each request and dismisses in both callbacks. Each row shows either an order
 * layout or a red-packet layout with a claim button, chosen by the item's stype.
 */
package com.syletia.jhbfh.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.PayRedActivity;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.PushNewsBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.MainDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class MainDiscounts extends BaseFragment {
    private TextView tv_name;
    private ListView lv_news;
    private MainDialog alertDialog;
    private ProgressDialog dialog;
    /**
     * Holds the list from the most recent successful response; each reply replaces it with a
     * freshly parsed list.
     */
    ArrayList<PushNewsBean> pushNewsBean=new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setText("消息");
        tv_name.setFocusable(true);
        tv_name.requestFocus();
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The URL is read from preferences at tap time, so it reflects the latest ideaUrl
                // that MainMoney stored from its account request.
                intent.putExtra("url", SharedPreferencesUtils.getStringValue("ideaUrl"));
                MainDiscounts.this.intent2ActivityWithValue(MoneySystemActivity.class,intent,false);
            }
        });
        lv_news = (ListView) view.findViewById(R.id.listview);
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPushNewsDataListView();
            }
        });
        // showDialog must run before the first load because isShow does nothing while alertDialog
        // is still null. Reversing these two calls would skip the indicator for the initial
        // request.
        showDialog();
        setPushNewsDataListView();
        return view;
    }

    private void setPushNewsDataListView() {
        isShow(true);
        // Insertion-ordered map, so the parameters serialise into the request body in the order
        // they are put.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        String uid = SharedPreferencesUtils.getStringValue("uid");
        map.put("uid",uid);
        // InternetBean pairs the action name with its parameters, and Gson turns it into the JSON
        // body posted below.
        InternetBean bean = new InternetBean("getusersendmess",map);
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8080/app/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();

                        isShow(false);

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.replace("\r\n","");
                        // The anonymous TypeToken subclass captures the full generic type, so Gson
                        // builds PushNewsBean elements rather than untyped maps.
                        Type groupTypeToken = new TypeToken<ArrayList<PushNewsBean>>(){}.getType();
                        pushNewsBean = App.getGson().fromJson(s, groupTypeToken);
                        // A new adapter is built and set on every successful response, so a
                        // refresh rebuilds the list instead of merging into it.
                        pushNewsAdapter(pushNewsBean);

                        isShow(false);

                    }
                });
    }

    /**
     * Wraps the list in a BaseListViewAdapter whose convert override fills one item_push_news row
     * per item, then attaches it to lv_news.
     */
    private void pushNewsAdapter(ArrayList<PushNewsBean> lists) {
        BaseListViewAdapter<PushNewsBean> adapter = new BaseListViewAdapter<PushNewsBean>(lists,R.layout.item_push_news) {

            @Override
            protected void convert(MyListViewHolder holder, final PushNewsBean item, int position) {
               // 只显示时间中小数点前的部分
               String[] sTime=item.createtime.split("\\.");
                // When createtime has no dot, split returns the whole string as sTime[0]; a value
                // like 12:30:45.0 becomes 12:30:45. Both branches set the visibility of both
                // layouts because a recycled row may still show the other message type's layout.
                if("订单".equals(item.stype)){
                    ((LinearLayout)holder.getView(R.id.ll_tv_mess)).setVisibility(View.VISIBLE);
                    ((LinearLayout)holder.getView(R.id.ll_hongbao)).setVisibility(View.GONE);
                    ((TextView)holder.getView(R.id.tv_title)).setText(TextUtils.isEmpty(item.title) ? "":item.title);
                    ((TextView)holder.getView(R.id.ordercode)).setText(TextUtils.isEmpty(item.code) ? "":item.code);
                    ((TextView)holder.getView(R.id.tv_message)).setText(TextUtils.isEmpty(item.mess) ? "":item.mess);
                    ((TextView)holder.getView(R.id.tv_createtime)).setText(TextUtils.isEmpty(sTime[0]) ? "":sTime[0]);
                } else if ("红包".equals(item.stype)){
                    ((LinearLayout)holder.getView(R.id.ll_hongbao)).setVisibility(View.VISIBLE);
                    ((LinearLayout)holder.getView(R.id.ll_tv_mess)).setVisibility(View.GONE);
                    ((TextView)holder.getView(R.id.tv_hb_title)).setText(TextUtils.isEmpty(item.title) ? "":item.title);
                    ((TextView)holder.getView(R.id.tv_nb_mess)).setText(TextUtils.isEmpty(item.mess) ? "":item.mess);
                    ((TextView)holder.getView(R.id.tv_hb_time)).setText(TextUtils.isEmpty(sTime[0]) ? "":sTime[0]);
                    ((Button)holder.getView(R.id.btn_hb_go)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // The item is captured as final, so each button starts PayRedActivity
                            // with the id of the row it was bound for, passed as the tid extra.
                            // The listener is replaced on every bind.
                            intent.putExtra("tid",item.id);
                            intent2ActivityWithValue(PayRedActivity.class,intent,false);
                            Toast.makeText(getActivity(),"领取",Toast.LENGTH_LONG).show();

                        }
                    });


                }
            }

        };



        lv_news.setAdapter(adapter);

    }

    /**
     * Nothing is deferred here; the list loads from onCreateView and from the refresh control.
     */
    @Override
    protected void lazyLoad() {
    }
    /**
     * Any exception while building the dialog is swallowed and leaves alertDialog null, which
     * turns every later isShow call into a no-op.
     */
    private void showDialog() {
        try {
            alertDialog = new MainDialog(getActivity(),false);
        } catch(Exception e) {
        }
    }
    /**
     * Shows the loading dialog for true and cancels it for false, and does nothing when there is
     * no dialog.
     */
    private void isShow(boolean isShow) {
        if(alertDialog != null) {
            if(isShow) {
                alertDialog.show();
            } else {
                alertDialog.cancel();
            }
        }
    }
}
