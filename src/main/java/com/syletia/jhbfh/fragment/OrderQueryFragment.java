/*
 * Search form for orders by date range, waybill code, consignee name, phone and logistics company.
 * The start date defaults to a fixed day and the end date to today. When the host intent carries
 * "orderTime", both are set to that day and the search runs at once. The search button strips the
 * label prefixes and passes the fields to setDate. setDate posts the query, and on success pushes
 * OrderQueryListFragment with the parsed results. The host must be OrderQueryActivity, whose
 * isShow flag is set during the request.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.OrderQueryActivity;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.MyOrderBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.DatePickerOrderFragment;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class OrderQueryFragment extends BaseFragment {

    private TextView startDate, endDate;
    /**
     * One picker serves both date fields; setDateView tells it which TextView to write into and
     * whether that field is the start.
     */
    DatePickerOrderFragment datePicker = new DatePickerOrderFragment();
    private EditText tv_code, tv_consineename, tv_consineetel, tv_logistics;//运单号、收件人、电话、物流
    private Button to_select;

    public static OrderQueryFragment newInstance() {
        return new OrderQueryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fratment_order_query, container, false);
        initView(view);
        //返回
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole activity with RESULT_CANCELED and "result" = "2" for the
                // caller, instead of popping the fragment.
                Intent intent = new Intent();
                intent.putExtra("result", "2");
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });
        return view;
    }

    private void initView(View view) {
        startDate = (TextView) view.findViewById(R.id.start_date);
        endDate = (TextView) view.findViewById(R.id.end_date);
        tv_code = (EditText) view.findViewById(R.id.tv_code);
        tv_consineename = (EditText) view.findViewById(R.id.tv_consineename);
        tv_consineetel = (EditText) view.findViewById(R.id.tv_consineetel);
        tv_logistics = (EditText) view.findViewById(R.id.tv_logistics);
        to_select = (Button) view.findViewById(R.id.to_select);
        // Must run before the orderTime check below, because performClick needs the search
        // listener already attached.
        initClick();
        Calendar c = Calendar.getInstance();
        startDate.setText(new StringBuilder().append("开始时间：").append("2016-04-01"));
        // Calendar months are zero-based, hence the +1. %02d pads month and day to two digits,
        // e.g. month index 2 and day 5 give "03-05".
        endDate.setText(new StringBuilder().append("结束时间：").append(c.get(Calendar.YEAR)).append("-").append(String.format("%02d", c.get(Calendar.MONTH) + 1)).append("-")
                .append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH))));
        //某天的订单：查询那一天
        String orderTime = getActivity().getIntent().getStringExtra("orderTime");
        if (orderTime != null) {
            startDate.setText("开始时间：" + orderTime);
            endDate.setText("结束时间：" + orderTime);
            // Runs the query immediately for the single day passed in, as if the user had pressed
            // search.
            to_select.performClick();
        }
    }

    private void initClick() {
        startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.setDateView(startDate, true);
                datePicker.show(getActivity().getFragmentManager(), "datePicker");
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.setDateView(endDate, false);
                datePicker.show(getActivity().getFragmentManager(), "datePicker");
            }
        });
        to_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are part of the displayed text, so removing them leaves only the date
                // string sent to the server.
                String startTime = startDate.getText().toString().replace("开始时间：", "");
                String endTime = endDate.getText().toString().replace("结束时间：", "");
                String code = tv_code.getText().toString().trim();
                String name = tv_consineename.getText().toString().trim();
                String phone = tv_consineetel.getText().toString().trim();
                String logistics = tv_logistics.getText().toString().trim();
                // Empty code, name, phone or logistics fields are still sent, as empty strings;
                // only the two dates are required.
                if (startTime.length() > 0 && endTime.length() > 0) {
                    setDate(startTime, endTime, code, name, phone, logistics);
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage("请选择时间").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    protected void lazyLoad() {
    }

    /**
     * Sends the order query. The user id comes from SharedPreferences, city is always empty, and
     * start "1" / end "10" fix the requested window, so only that slice of results is returned.
     */
    private void setDate(String startTime, String endTime, String code, String name, String phone, String logistics) {
        final OrderQueryActivity orderQueryActivity = (OrderQueryActivity) getActivity();
        orderQueryActivity.isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        String uid = SharedPreferencesUtils.getStringValue("uid");
        map.put("uid", uid);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("logisticsName", logistics);
        map.put("conName", name);
        map.put("conTel", phone);
        map.put("city", "");
        map.put("start", "1");
        map.put("end", "10");
        map.put("logCode", code);

        InternetBean bean = new InternetBean("getqueryresultjhbrb", map);
        OkHttpUtils.postString().url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html").mediaType(ServerConstant.JSON).content(App.getGson().toJson(bean)).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure keeps the user on the form with a toast.
                        orderQueryActivity.isShow(false);
                        e.printStackTrace();
                        Toast.makeText(orderQueryActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.replace("\r\n", "");
                        Type groupTypeToken = new TypeToken<ArrayList<MyOrderBean>>() {
                        }.getType();
                        ArrayList<MyOrderBean> orderBean;
                        try {
                            orderBean = App.getGson().fromJson(s, groupTypeToken);
                        } catch (Exception e) {
                            // Unparseable JSON clears the indicator and shows "查询失败" without
                            // leaving the form.
                            orderQueryActivity.isShow(false);
                            Toast.makeText(orderQueryActivity, "查询失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        orderQueryActivity.isShow(false);
                        // start, inherited from BaseFragment, shows the result list on top of this
                        // form.
                        start(OrderQueryListFragment.newInstance(orderBean));
                    }
                });
    }
}
