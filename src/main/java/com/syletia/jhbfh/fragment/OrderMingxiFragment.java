/*
 * Shows the details of one order taken from a MyOrderBean passed in the fragment arguments.
 * newInstance stores the bean as a Serializable under "bean", and onCreateView reads it back,
 * binds the views in initView, and fills them in setTextView. Most fields go through
 * getNotNullValue, which shows 无 in place of null or empty text. Taps open the logistics page, the
 * order process screen, or a call to the consignee once the call permission is granted.
 */
package com.syletia.jhbfh.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.bean.MyOrderBean;
import com.syletia.jhbfh.utils.DateFormatUtils;
import com.syletia.jhbfh.utils.StringUtils;

/**
 * desc   : 订单明细
 */
public class OrderMingxiFragment extends BaseFragment {
    private MyOrderBean bean;
    private TextView start_addr, start_tel, end_addr, end_tel, to_orderprocess, logistics_code, tv_logistics, goodsname, goodsnum, collectionprice, remark, code, date;

    public static OrderMingxiFragment newInstance(MyOrderBean orderBean) {
        OrderMingxiFragment orderMingxiFragment = new OrderMingxiFragment();
        Bundle args = new Bundle();
        args.putSerializable("bean", orderBean);
        orderMingxiFragment.setArguments(args);
        return orderMingxiFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordermingxi, container, false);
        // The fragment must be created through newInstance; otherwise getArguments() returns null
        // and this line throws.
        bean = (MyOrderBean) getArguments().getSerializable("bean");
        initView(view);
        // initView must run before setTextView, because setTextView writes into the view fields
        // that initView assigns.
        setTextView();
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The back button returns RESULT_CANCELED with the extra "result" set to "2"
                // before finishing the host activity.
                intent.putExtra("result", "2");
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();

            }
        });
        return view;
    }

    private void initView(View view) {
        start_addr = (TextView) view.findViewById(R.id.start_addr);
        start_tel = (TextView) view.findViewById(R.id.start_tel);
        end_addr = (TextView) view.findViewById(R.id.end_addr);
        end_tel = (TextView) view.findViewById(R.id.end_tel);
        to_orderprocess = (TextView) view.findViewById(R.id.to_orderprocess);

        logistics_code = (TextView) view.findViewById(R.id.logistics_code);

        tv_logistics = (TextView) view.findViewById(R.id.tv_logistics);

        goodsname = (TextView) view.findViewById(R.id.goodsname);

        goodsnum = (TextView) view.findViewById(R.id.goodsnum);
        collectionprice = (TextView) view.findViewById(R.id.collectionprice);

        remark = (TextView) view.findViewById(R.id.remark);
        code = (TextView) view.findViewById(R.id.code);
        date = (TextView) view.findViewById(R.id.date);

    }

    private void setTextView() {
        start_addr.setText(getNotNullValue(bean.pickupAddress));
        start_tel.setText("电话：" + getNotNullValue(bean.phone2));
        // city is used without the 无 substitution; the consignee name is appended after a hyphen
        // only when it is non-empty.
        if (!TextUtils.isEmpty(bean.consigneeName)) {
            end_addr.setText(bean.city + "-" + bean.consigneeName);
        } else {
            end_addr.setText(bean.city);
        }
        end_tel.setText("电话：" + (getNotNullValue(bean.consigneePhone)));
        // The logistics-number line is filled from goodDescribe. The inner call already yields
        // non-empty text, so the outer call returns it unchanged.
        logistics_code.setText("物流单号：" + getNotNullValue(getNotNullValue(bean.goodDescribe)));
        // append keeps any text the layout gave tv_logistics and adds the label; getSpannableTv
        // then adds the name with a click handler and returns the view stored back in the field.
        tv_logistics.append("物流名称：");
        tv_logistics = StringUtils.getSpannableTv(bean.logisticsName, tv_logistics, new StringUtils.SpannableClickListener() {
            @Override
            public void onSpannableClick() {
                // No page opens when the name is 无. Otherwise the name is appended to the query
                // string as it is.
                if (!"无".equals(bean.logisticsName)) {
                    start(LogisticsInfoFragment.newInstance("http://203.0.113.20:8099/question/wlname.aspx?name=" + bean.logisticsName));
                }
            }
        });
        goodsname.setText("货物名称：" + getNotNullValue(bean.goodsName));
        goodsnum.setText("件数：" + getNotNullValue(bean.num));
        // Appending "" turns collectionPrice into text whatever its type, and that text is never
        // empty, so getNotNullValue returns it unchanged.
        collectionprice.setText("代收款：" + getNotNullValue(bean.collectionPrice + ""));
        remark.setText("备注：" + getNotNullValue(bean.kfremark));
        code.setText("单号：" + getNotNullValue(bean.oldcode));
        String datetime = bean.createTime;
        try {
            // The date is reformatted only when it contains a dot. If the conversion throws, the
            // error is logged and the raw string is shown.
            if (!TextUtils.isEmpty(datetime) && datetime.contains(".")) {
                datetime = DateFormatUtils.getFormatNoYear(datetime);
            }
        } catch (Exception e) {
            Log.d(getClass().getName(), "data转换错误");
        }

        date.setText(getNotNullValue(datetime));
        to_orderprocess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(OrderProcessFragment.newInstance(bean));
            }
        });

        //拨打电话
        end_tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the CALL_PHONE permission, the tap only requests it (request code 1) and
                // does not dial, so the user must tap again once it is granted. With the
                // permission but no phone number, the tap does nothing.
                int isJurisdiction = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                if (isJurisdiction != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else if (!TextUtils.isEmpty(bean.consigneePhone)) {
                    startActivity(new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + bean.consigneePhone.trim())));
                }
            }
        });
    }

    /**
     * Returns 无 for both null and empty strings, and any other string unchanged.
     */
    private String getNotNullValue(String msg) {
        return TextUtils.isEmpty(msg) ? "无" : msg;
    }

    /**
     * Nothing is loaded lazily; all data comes from the arguments in onCreateView.
     */
    @Override
    protected void lazyLoad(){

    }


}
