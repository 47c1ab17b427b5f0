/*
 * Lets the user pay or recharge with a bound bank card, with the operation label taken from the
 * fragment arguments and shown as the title and button text. When the view is created, initDate
 * asks the server for the member's bound cards. It shows the first card as "bank name(last four
 * digits)" and keeps that card's bind id in the id field. A card the user picks in ChoiceBankList
 * replaces both through onFragmentResult. The pay button runs check() and then postDate. postDate
 * sends amount, business type and bind id, and on success opens PayValid with the returned order
 * number. MoneyActivity.isShow brackets each request.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.bean.BankCardBean;
import com.syletia.jhbfh.bean.PayCheckBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 充值和支出
 */

public class PayAndCharge extends BaseFragment {
    /**
     * backname holds the selected card label, and its text doubles as state: while it still reads
     * "点击此处绑定", no card has been loaded or chosen.
     */
    private TextView backname, title;
    private EditText et_money;//金额
    private RelativeLayout rl_bank;//点击绑定
    private Button btn_pay;//确认支付
    /**
     * Filled by initDate from the first bound card or by onFragmentResult from the chooser.
     * check() refuses to proceed while it is null or empty, and postDate sends it as bind_id and
     * passes it on to PayValid.
     */
    private String id; //绑定银行的id
    /**
     * Operation label from the arguments. It supplies the title, the "确认" button suffix and the
     * failure toast text, and postDate maps it to a business type.
     */
    private String type;

    /**
     * The label travels in the arguments bundle under "type", and onCreate reads it back from
     * there.
     */
    public static PayAndCharge newInstance(String type) {
        PayAndCharge fragment = new PayAndCharge();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments type stays null, so the title and button keep their layout text.
        if (bundle != null) {
            type = bundle.getString("type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payandcharge, container, false);
        backname = (TextView) view.findViewById(R.id.backname);
        backname = (TextView) view.findViewById(R.id.backname);
        et_money = (EditText) view.findViewById(R.id.et_money);
        title = (TextView) view.findViewById(R.id.title);
        rl_bank = (RelativeLayout) view.findViewById(R.id.rl_bank);
        rl_bank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The placeholder text means no card is known yet, so the binding screen opens.
                // Otherwise the card chooser opens with request code 0, which onFragmentResult
                // matches.
                if (backname.getText().toString().equals("点击此处绑定")) {
                    start(BindBank.newInstance());
                } else {
                    startForResult(ChoiceBankList.newInstance(), 0);
                }
            }
        });
        btn_pay = (Button) view.findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // postDate runs only after check() passes, so the request always carries a
                // non-empty bind id and an amount of at least 3.
                if (check()) {
                    postDate();
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back closes the whole host activity with RESULT_CANCELED and the extra "result"
                // set to "1".
                Intent intent = new Intent();
                intent.putExtra("result", "1");
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });
        if (type != null) {
            title.setText(type);
            btn_pay.setText("确认" + type);
        }
        // The card fetch starts only after every view is looked up, so the async reply can write
        // to backname.
        initDate();
        return view;
    }

    private void initDate() {
        // Shows the host's progress indicator; the failure callback and the start of the response
        // handler hide it again.
        final MoneyActivity moneyActivity = (MoneyActivity) getActivity();
        moneyActivity.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();

        // Form fields: state selects the bound-card list operation, and member_no comes from the
        // stored "rbnum" value.
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_BindCard_List")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .build();
        //创建一个请求对象
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.1:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        //发送请求获取响应
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A detached fragment has no activity to post to, so the failure is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        moneyActivity.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // Callbacks of enqueue run off the main thread, so the body is read here and every
                // view change is posted with runOnUiThread.
                final String json = response.body().string();

                try {
                    moneyActivity.isShow(false);
                    // A literal "[]" reply means no cards are bound. Any other reply is parsed as
                    // a list of BankCardBean.
                    if (!"[]".equals(json)) {
                        Type groupTypeToken = new TypeToken<ArrayList<BankCardBean>>() {
                        }.getType();
                        final ArrayList<BankCardBean> list = App.getGson().fromJson(json, groupTypeToken);


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Keeps the last four characters; for example, bank_card_no
                                // "1234567890123456" (length 16) gives substring(12, 16) = "3456",
                                // and the label becomes bank_name + "(3456)".
                                String num = list.get(0).bank_card_no.substring(list.get(0).bank_card_no.length() - 4, list.get(0).bank_card_no.length());
                                backname.setText(list.get(0).bank_name + "(" + num + ")");
                                // Only the first card in the reply is selected by default.
                                id = list.get(0).bind_id;
                            }
                        });

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a card, id stays null, so check() blocks payment after
                                // this notice is dismissed.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("请绑定银行卡后操作")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }


                } catch (Exception e) {
                    // A parse error leaves the label and id as they were; the progress indicator
                    // was already hidden before parsing.
                    e.toString();
                }
            }
        });
    }

    /**
     * Starts the payment or recharge on the server and, on a non-empty reply, hands the server's
     * order to the PayValid screen.
     */
    private void postDate() {
        final MoneyActivity moneyActivity = (MoneyActivity) getActivity();
        moneyActivity.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();

        final String businesstype;
        // "支付" maps to business_type "4", and any other label, such as a recharge, maps to "3". It
        // is final so that the callbacks can pass it to PayValid.
        if (type.equals("支付")) {
            businesstype = "4";
        } else {
            businesstype = "3";
        }
        // total_fee is the field text exactly as typed, e.g. "10.5", not the float parsed in
        // check().
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_BindCard_Portal")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .add("business_type", businesstype)
                .add("total_fee", et_money.getText().toString())
                .add("bind_id", id)//绑定银行卡id
                .build();
        //创建一个请求对象
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.1:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        //发送请求获取响应
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On network failure the indicator is hidden and a "网络连接失败" toast is shown, as
                // long as the fragment is still attached.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moneyActivity.isShow(false);
                        Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                final String json = response.body().string();

                try {

                    // A "[]" reply means the server produced no order, so only a "<type>失败" toast
                    // is shown.
                    if (!"[]".equals(json)) {
                        moneyActivity.isShow(false);
                        Type groupTypeToken = new TypeToken<PayCheckBean>() {
                        }.getType();
                        final PayCheckBean payCheck = App.getGson().fromJson(json, groupTypeToken);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // PayValid gets member_no and merchant_order_no from the reply,
                                // plus the business type, the amount text re-read from the field
                                // and the bind id.
                                start(PayValid.newInstance(payCheck.member_no, payCheck.merchant_order_no, businesstype, et_money.getText().toString(), id));
                            }
                        });

                    } else {
                        moneyActivity.isShow(false);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), type + "失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.toString();
                }
            }
        });
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false. Empty text is
     * rejected first. Unparsable text such as "abc" counts as 0 and so fails the amount test. Last
     * comes the card id.
     */
    private boolean check() {
        String money = et_money.getText().toString();
        if ("".equals(money)) {
            Toast.makeText(getActivity(), "您没有输入金额", Toast.LENGTH_SHORT).show();
            return false;
        }
        float amount;
        try {
            amount = Float.parseFloat(money);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Any amount below 3 is rejected: "2.99" fails while "3" passes.
        if (amount < 3) {
            Toast.makeText(getActivity(), "请输入超过2元的金额", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The id comes from initDate or from the chooser; without it no bind_id could be sent.
        if (id != null && !"".equals(id)) {

            return true;
        } else {
            Toast.makeText(getActivity(), "没有获取到id", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Accepts only the chooser started with request code 0 that returns result code 0. The
        // bundle is read under the keys "id", "no" and "name".
        if (requestCode == 0 && resultCode == 0) {
            if (data != null) {
                id = data.getString("id");
                try {
                    // Uses the same last-four label format as initDate. A missing or short "no"
                    // throws here, and the label then keeps its old text while id has already
                    // taken the new value.
                    String num = data.getString("no").substring(data.getString("no").length() - 4, data.getString("no").length());
                    backname.setText(data.getString("name") + "(" + num + ")");
                } catch (Exception e) {

                }
            }
        }
    }

}
