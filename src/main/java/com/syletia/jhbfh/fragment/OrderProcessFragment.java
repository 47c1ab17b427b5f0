/*
 * Shows one order's consignee details and a timeline of its processing steps. onCreateView
 * restores the order from the fragment arguments, and initView fills the header and starts
 * getProcess with the order code. getProcess posts a JSON request for the order flow. When the
 * order has both wlid and tmsid, getTMSProcess then merges in logistics entries from a second
 * service. Otherwise, or when that step fails, the order flow is shown as it is. Every path ends
 * in showProcess on the UI thread, and the host must be OrderMingxiActivity, whose isShow flag is
 * set on entry and cleared on each exit.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.OrderMingxiActivity;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.MoreInformationTimeBean;
import com.syletia.jhbfh.bean.MyOrderBean;
import com.syletia.jhbfh.bean.TMCLogisticsFlowBean;
import com.syletia.jhbfh.utils.DateFormatUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

public class OrderProcessFragment extends BaseFragment {
    private ListView listView;

    /**
     * Replaced by a new adapter on each showProcess call rather than refreshed in place.
     */
    BaseListViewAdapter<MoreInformationTimeBean> mAdapter;
    private MyOrderBean orderBean;
    /**
     * Only used to parse the logistics response; the order-flow response goes through
     * App.getGson().
     */
    private Gson gson = new Gson();

    public OrderProcessFragment() {
    }

    /**
     * The order is stored under "bean" and read back in onCreateView, so MyOrderBean must be
     * Serializable.
     */
    public static OrderProcessFragment newInstance(MyOrderBean bean) {
        OrderProcessFragment orderProcessFragment = new OrderProcessFragment();
        Bundle args = new Bundle();
        args.putSerializable("bean", bean);
        orderProcessFragment.setArguments(args);
        return orderProcessFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_process, container, false);
        // Must be assigned before initView, which reads its fields and its code.
        orderBean = (MyOrderBean) getArguments().getSerializable("bean");
        initView(view);
        return view;
    }

    private void initView(View view) {
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView tel = (TextView) view.findViewById(R.id.tel);
        TextView city = (TextView) view.findViewById(R.id.city);
        TextView logistics = (TextView) view.findViewById(R.id.logistics);
        TextView hh = (TextView) view.findViewById(R.id.hh);
        name.setText(orderBean.consigneeName);
        tel.setText(orderBean.consigneePhone);
        city.setText(orderBean.city);
        logistics.setText(orderBean.logisticsName);
        hh.setText(orderBean.oldcode);

        //列表
        listView = (ListView) view.findViewById(R.id.listview);
        ImageView emptyImage = (ImageView) view.findViewById(R.id.enptyview);
        // The image stays visible whenever the adapter reports no rows, including before the first
        // response arrives.
        listView.setEmptyView(emptyImage);
        //返回
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        // Loading starts as soon as the view is built, not in lazyLoad, so each view creation
        // sends a new request.
        getProcess(orderBean.code);
    }

    @Override
    protected void lazyLoad() {
    }

    public void getProcess(String code) {
        // The cast ties this fragment to OrderMingxiActivity; the isShow(true) set here is cleared
        // in onError or in onResponse.
        final OrderMingxiActivity orderMingxiActivity = (OrderMingxiActivity) getActivity();
        orderMingxiActivity.isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("code", code);

        // InternetBean pairs the server action name with the parameter map, and the pair is
        // serialized as the JSON body.
        InternetBean bean = new InternetBean("gettaborderflowjhb", map);
        OkHttpUtils.postString().url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html").mediaType(ServerConstant.JSON).content(App.getGson().toJson(bean)).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        orderMingxiActivity.isShow(false);
                        showProcess(null);
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // CR/LF pairs are stripped from the body before it is parsed as a JSON
                        // array.
                        String s = response.replace("\r\n", "");
                        Type groupTypeToken = new TypeToken<ArrayList<MoreInformationTimeBean>>() {
                        }.getType();
                        ArrayList<MoreInformationTimeBean> moreInformationTimeBean;
                        try {
                            moreInformationTimeBean = App.getGson().fromJson(s, groupTypeToken);
                        } catch (Exception e) {
                            // A parse failure goes through onError with a null call, so isShow is
                            // cleared and showProcess receives null.
                            onError(null, e, id);
                            return;
                        }
                        orderMingxiActivity.isShow(false);
                        // Null or empty ids become "无". The logistics request is made only when
                        // both ids differ from it, so wlid "A1" with an empty tmsid shows the
                        // order flow directly.
                        String wlid = getNotNullValue(orderBean.wlid);
                        String wyid = getNotNullValue(orderBean.tmsid);
                        if (!wlid.equals("无") && !wyid.equals("无")) {
                            getTMSProcess(moreInformationTimeBean, wlid, wyid);
                        } else {
                            showProcess(moreInformationTimeBean);
                        }
                    }
                });
    }

    /**
     * OkHttp 2 delivers these callbacks on a background thread, so every UI change is posted with
     * runOnUiThread.
     */
    public void getTMSProcess(final List<MoreInformationTimeBean> processes, String wlid, String wyid) {
        final OrderMingxiActivity orderMingxiActivity = (OrderMingxiActivity) getActivity();
        orderMingxiActivity.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The form carries the action name under "state" and the two ids taken from the order.
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Get_wlzt_list")
                .add("wlid", wlid)
                .add("wyid", wyid)
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.20:8888/TLYsqMemberInfoUpdate.ashx").post(body).build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                orderMingxiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderMingxiActivity.isShow(false);
                        showProcess(processes);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                // Fallback: if the logistics flow can't be obtained, the order flow already
                // fetched is shown.
                List<MoreInformationTimeBean> shown = processes; // 取不到物流流程时显示已取得的订单流程
                try {
                    // An empty body keeps the fallback, with no parse attempted.
                    if (!"".equals(json)) {
                        Type type = new TypeToken<ArrayList<TMCLogisticsFlowBean>>() {
                        }.getType();
                        List<TMCLogisticsFlowBean> mList = gson.fromJson(json, type);
                        final List<MoreInformationTimeBean> newList = new ArrayList<>();
                        // Copies remark, createTime and status of each order entry, in the same
                        // order, into a fresh list.
                        for (int i = 0; i < processes.size(); i++) {
                            newList.add(i, new MoreInformationTimeBean(processes.get(i).remark, processes.get(i).createTime,
                                    processes.get(i).status));
                        }
                        // Each logistics entry is inserted at index 0, so their order is reversed
                        // above the order entries. The walk stops at the first "付款" type. Example:
                        // order [o1, o2] and logistics [L1, L2, 付款, L3] give [L2, L1, o1, o2].
                        for (int i = 0; i < mList.size(); i++) {
                            if ("付款".equals(mList.get(i).F_类型)) {
                                break;
                            } else {
                                // The ISO 'T' between date and time is swapped for a space to
                                // match the order entries' format.
                                String time = mList.get(i).F_日期.replace("T", " ");
                                newList.add(0, new MoreInformationTimeBean(mList.get(i).F_内容, time, mList.get(i).F_类型));
                            }
                        }
                        shown = newList;
                    }
                } catch (Exception e)

                {
                    // Any failure, such as malformed JSON or a null date, is logged and the
                    // unmerged order flow is shown.
                    Log.e("aaa", e.toString());
                }
                // A final copy is needed because the Runnable cannot capture the reassigned local.
                final List<MoreInformationTimeBean> list = shown;
                orderMingxiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderMingxiActivity.isShow(false);
                        showProcess(list);
                    }
                });
            }
        });
    }

    /**
     * Builds the timeline rows. Dates containing "." are reformatted to seconds, and a failed
     * reformat keeps the raw text. The first row gets the up marker and red detail text, the last
     * row the down marker, and a single row the point marker.
     */
    public void showProcess(List<MoreInformationTimeBean> processes) {
        mAdapter = new BaseListViewAdapter<MoreInformationTimeBean>(processes, R.layout.item_orderprocess) {
            @Override
            protected void convert(MyListViewHolder holder, MoreInformationTimeBean item, int position) {
                String date = item.createTime;
                try {
                    if (!TextUtils.isEmpty(date) && date.contains(".")) {
                        date = DateFormatUtils.getFormat2Second(date);
                    }
                } catch (Exception e) {
                    Log.d(getClass().getName(), "data转换错误");
                }
                ((TextView) holder.getView(R.id.date)).setText(date == null ? "" : date);
                TextView detail = ((TextView) holder.getView(R.id.detail));
                detail.setText(TextUtils.isEmpty(item.remark) ? "" : item.remark);

                ImageView image = (ImageView) holder.getView(R.id.image);
                // Checked first so that a one-row list gets the point icon instead of both end
                // icons.
                if (position == processes.size() - 1 && position == 0) {
                    image.setBackgroundResource(R.drawable.ic_process_point);
                } else {
                    if (position == 0) {
                        image.setBackgroundResource(R.drawable.ic_process_up);
                        detail.setTextColor(getResources().getColor(R.color.red));
                    }
                    if (position == processes.size() - 1) {
                        image.setBackgroundResource(R.drawable.ic_process_down);
                    }
                }

            }
        };
        listView.setAdapter(mAdapter);
    }

    /**
     * Maps null or empty to "无", which getProcess uses as the "no id" marker.
     */
    private String getNotNullValue(String msg) {
        return TextUtils.isEmpty(msg) ? "无" : msg;
    }

}
