/*
 * Lists the orders returned by a query. newInstance stores the results under "list" in the
 * arguments, and onCreateView restores them and binds the row adapter. Tapping a row opens
 * OrderMingxiActivity with that order in the "bean" extra. Each row shows the day, old code,
 * consignee, phone, a city-logistics string and the collection price. A completion image appears
 * when goodsType is "10".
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

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.OrderMingxiActivity;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.MyOrderBean;
import com.syletia.jhbfh.utils.DateFormatUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OrderQueryListFragment extends BaseFragment {
    private ListView listView;

    private ArrayList<MyOrderBean> list;

    public OrderQueryListFragment() {
    }

    public static OrderQueryListFragment newInstance(ArrayList<MyOrderBean> orderBean) {
        OrderQueryListFragment orderQueryListFragment = new OrderQueryListFragment();
        Bundle args = new Bundle();
        args.putSerializable("list", orderBean);
        orderQueryListFragment.setArguments(args);
        return orderQueryListFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_query_list, container, false);
        //列表
        listView = (ListView) view.findViewById(R.id.order_list);
        // Unchecked cast; the arguments hold whatever list newInstance was given.
        list = (ArrayList<MyOrderBean>) getArguments().getSerializable("list");
        myAdapter(list);
        //返回
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's own item, so the order passed on is the
                // same object shown in that row.
                MyOrderBean bean = (MyOrderBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), OrderMingxiActivity.class);
                intent.putExtra("bean", bean);
                startActivityForResult(intent, 0);
            }
        });
        return view;
    }

    private void myAdapter(ArrayList<MyOrderBean> lists) {
        BaseListViewAdapter<MyOrderBean> adapter = new BaseListViewAdapter<MyOrderBean>(lists, R.layout.item_selectorder) {
            @Override
            protected void convert(MyListViewHolder holder, MyOrderBean item, int position) {
                // A createTime the formatter rejects is only logged, and the date text is not set
                // for that row.
                try {
                    ((TextView) holder.getView(R.id.time)).setText(TextUtils.isEmpty(item.createTime) ? "" : DateFormatUtils.getFormat2Day(item.createTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String oldcode = item.oldcode;
                ((TextView) holder.getView(R.id.oldcode)).setText(TextUtils.isEmpty(item.oldcode) ? "" : item.oldcode);
                ((TextView) holder.getView(R.id.consineename)).setText(TextUtils.isEmpty(item.consigneeName) ? "" : item.consigneeName);
                ((TextView) holder.getView(R.id.phone)).setText(TextUtils.isEmpty(item.consigneePhone) ? "" : item.consigneePhone);
                ((TextView) holder.getView(R.id.pickupaddr)).setText(TextUtils.isEmpty(item.city) ? "暂无" : item.city);
                if (!TextUtils.isEmpty(item.logisticsName)) {
                    ((TextView) holder.getView(R.id.pickupaddr)).append("-" + item.logisticsName);
                }
                try {
                    ((TextView) holder.getView(R.id.collectprice)).setText(TextUtils.isEmpty(item.collectionPrice + "") ? "0.0" : new DecimalFormat("0.00").format(item.collectionPrice));
                } catch (Exception e) {

                }
                ImageView imageView = (ImageView) holder.getView(R.id.img_complete);
                // Visibility is set in both branches, so a recycled row never keeps the previous
                // order's image state.
                if (!TextUtils.isEmpty(item.goodsType) && item.goodsType.equals("10")) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void lazyLoad() {
    }

}
