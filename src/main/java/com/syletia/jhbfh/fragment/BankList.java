/*
 * Shows the member's bound bank cards: each time the page becomes visible it fetches the list from
 * the RongBao endpoint through BaseFragment, then binds bank name, last four card digits and last
 * four phone digits per row. Tapping a row opens DeleteBank for that card's bind id, and the add
 * button launches the bank-binding activity.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.BankCardBean;

import java.util.ArrayList;

/**
 * 我的银行卡
 */
public class BankList extends BaseFragment {
    private ListView listview;
    private BaseListViewAdapter adapter;
    private TextView add;

    public static BankList newInstance() {
        return new BankList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banklist, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        add = (TextView) view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false keeps this page open underneath, so the list is fetched again when
                // it becomes visible.
                intent2Activity(com.syletia.jhbfh.activity.BindBank.class, false);
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing on the fragment back stack this page is the host's root, so back
                // closes the activity instead of popping.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    pop();
                } else {
                    getActivity().finish();
                }
            }
        });
        return view;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Fetching here rather than in onCreateView refreshes the list after returning from
        // binding or unbinding a card.
        initDate();
    }

    private void initDate() {
        final Activity activity = getActivity();
        isShow(activity, true);
        postCardList(new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                // The loading view is hidden before parsing, even when the reply is null after a
                // network failure.
                isShow(activity, false);
                ArrayList<BankCardBean> list = toCardList(json);
                // A null list from a failed request or parse leaves any earlier rows in place.
                if (list != null) {
                    initView(list);
                }
            }
        });
    }

    private void initView(ArrayList<BankCardBean> list) {
        // A new adapter is built on every successful fetch and replaces the old one.
        adapter = new BaseListViewAdapter<BankCardBean>(list, R.layout.item_bankcard) {
            @Override
            protected void convert(MyListViewHolder holder, BankCardBean item, int position) {
                ((TextView) holder.getView(R.id.backname)).setText(item.bank_name);
                // Taking from length minus four keeps the last four characters, e.g.
                // "1234567890123456" shows "3456"; the phone number is cut the same way.
                String num = item.bank_card_no.substring(item.bank_card_no.length() - 4, item.bank_card_no.length());
                ((TextView) holder.getView(R.id.backnum)).setText(num);
                String tel = item.phone_no.substring(item.phone_no.length() - 4, item.phone_no.length());
                ((TextView) holder.getView(R.id.phone)).setText("手机号" + tel);
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's item, the BankCardBean shown in that
                // row.
                BankCardBean bean = (BankCardBean) parent.getItemAtPosition(position);
                start(DeleteBank.newInstance(bean.bind_id));
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }
}
