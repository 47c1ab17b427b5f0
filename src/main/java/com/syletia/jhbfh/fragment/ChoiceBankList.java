/*
 * Shows the bank cards bound to the member number stored under rbnum and returns the one the user
 * taps to the fragment that opened it. The list is fetched once, from onCreateView, by a form POST
 * whose callbacks run on a background thread, so the parsed list is handed to the UI thread before
 * the adapter is built. Tapping a row puts its bind id, card number and bank name into a bundle,
 * passes it with setFragmentResult and pops. Back pops without a result.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.BankCardBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChoiceBankList extends BaseFragment {
    private ListView listview;
    private BaseListViewAdapter adapter;
    private TextView add;

    public static ChoiceBankList newInstance() {
        return new ChoiceBankList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choicebank, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without calling setFragmentResult, so no card is passed back.
                pop();
            }
        });

        initDate();
        return view;
    }

    private void initDate() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Form fields are the Pmember_BindCard_List action, the member number saved in preferences
        // under rbnum, and an empty cust_mem_id.
        RequestBody formBody = new FormEncodingBuilder()
                .add("state", "Pmember_BindCard_List")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .build();
        final Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.20:8888/RongBaoInterface.ashx")
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On failure the list stays empty; the runnable posted to the UI thread does
                // nothing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read inside this background callback, not on the main thread.
                final String json = response.body().string();
                try {
                    // A reply of [] means no bound cards, in which case no adapter is set and the
                    // list stays empty.
                    if (!"[]".equals(json)) {
                        Type groupTypeToken = new TypeToken<ArrayList<BankCardBean>>() {
                        }.getType();
                        final ArrayList<BankCardBean> list = App.getGson().fromJson(json, groupTypeToken);
                        // ListView must be changed on the main thread, so building the adapter is
                        // posted there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView(list);
                            }
                        });

                    }


                } catch (Exception e) {
                    // Parse errors are swallowed, leaving the list as it was.
                    e.toString();
                }
            }

        });

    }

    private void initView(ArrayList<BankCardBean> list) {
        adapter = new BaseListViewAdapter<BankCardBean>(list, R.layout.item_bankcard) {
            @Override
            protected void convert(MyListViewHolder holder, BankCardBean item, int position) {
                ((TextView) holder.getView(R.id.backname)).setText(item.bank_name);
                // Card number and phone are both cut to their last four characters, e.g. a card
                // ending in 1234 shows 1234, and the phone is shown after the label 手机号.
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
                // The clicked row's item is read back from the adapter, so it is the same
                // BankCardBean that was shown.
                BankCardBean bean = (BankCardBean) parent.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putString("id", bean.bind_id);
                bundle.putString("no", bean.bank_card_no);
                bundle.putString("name", bean.bank_name);
                // The keys id, no and name carry the chosen card; setFragmentResult with 0 hands
                // the bundle back, and pop then closes this list.
                setFragmentResult(0, bundle);
                pop();
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }
}
