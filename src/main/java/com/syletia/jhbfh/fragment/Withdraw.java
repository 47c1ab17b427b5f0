/*
 * Withdraws money to a bound bank card. On view creation initDate requests the card list, shows
 * the first card's bank name and last four digits, and keeps its bind id. The card row opens card
 * binding while its label still shows the unbound prompt; otherwise it opens a card chooser, whose
 * result replaces the chosen card. The withdraw button checks amount, password and card, then
 * posts the form through postMoney, which the transfer screen also uses. postMoney and
 * finishWithResult are static and take the fragment or activity as a parameter, so other fragments
 * in the package can call them.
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

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.bean.BankCardBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.util.ArrayList;

/**
 * 提现
 */
public class Withdraw extends BaseFragment {
    private TextView backname;
    private EditText et_money;//金额
    private EditText et_pwd;//支付密码
    private RelativeLayout rl_bank;//选择银行卡
    private Button btn_withdraw;//确认提现
    /**
     * Bind id of the chosen card; null until the card list or the chooser supplies one, and
     * check() refuses to submit without it.
     */
    private String id; //绑定银行的id

    public static Withdraw newInstance() {
        return new Withdraw();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdraw, container, false);
        backname = (TextView) view.findViewById(R.id.backname);
        et_money = (EditText) view.findViewById(R.id.et_money);
        et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        rl_bank = (RelativeLayout) view.findViewById(R.id.rl_bank);
        rl_bank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A label that still holds this prompt text means no card has been loaded, so
                // binding opens. Any other text means a card is shown, and the chooser opens with
                // request code 0.
                if (backname.getText().toString().equals("点击此处绑定")) {
                    start(BindBank.newInstance());
                } else {
                    startForResult(ChoiceBankList.newInstance(), 0);
                }
            }
        });
        btn_withdraw = (Button) view.findViewById(R.id.btn_withdraw);
        btn_withdraw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (check()) {
                    postDate();
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back also closes through finishWithResult, so the previous page gets the
                // "result" extra even when nothing was withdrawn.
                finishWithResult(getActivity());
            }
        });
        initDate();
        return view;
    }

    private void initDate() {
        // Casts the host to MoneyActivity, so this fragment must run inside that activity.
        final MoneyActivity moneyActivity = (MoneyActivity) getActivity();
        moneyActivity.isShow(true);
        postCardList(new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                moneyActivity.isShow(false);
                // An empty JSON array means no card is bound. The dialog only informs the user and
                // leaves the row label unchanged.
                if ("[]".equals(json)) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("请绑定银行卡后操作")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    return;
                }
                // When toCardList returns null, nothing is shown and id stays unset.
                ArrayList<BankCardBean> list = toCardList(json);
                if (list == null) {
                    return;
                }
                // Keeps the last four characters of the first card number, so "6222020200001234"
                // gives "1234"; the first card in the list becomes the default.
                String num = list.get(0).bank_card_no.substring(list.get(0).bank_card_no.length() - 4, list.get(0).bank_card_no.length());
                backname.setText(list.get(0).bank_name + "(" + num + ")");
                id = list.get(0).bind_id;
            }
        });
    }

    private void postDate() {
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_Withdraw")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("bind_id", id)
                .add("total_fee", et_money.getText().toString())
                .add("password", et_pwd.getText().toString())
                .build();
        // The third argument is the toast text shown when the reply has no colon.
        postMoney(this, body, "提现失败");
    }

    /**
     * 提现和转账共用：提交后弹出回复"code:message"的message，code为0000时带结果关闭
     */
    static void postMoney(final BaseFragment fragment, RequestBody body, final String failText) {
        // postMoney casts the host to MoneyActivity, so any fragment passed here must run inside
        // that activity; captured before the request so that the reply hides the loading state on
        // the same activity.
        final MoneyActivity moneyActivity = (MoneyActivity) fragment.getActivity();
        moneyActivity.isShow(true);
        fragment.postRongBao(body, new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                moneyActivity.isShow(false);
                // A null reply is reported as a network failure.
                if (json == null) {
                    Toast.makeText(fragment.getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                } else if (json.contains(":")) {
                    // For "0000:done" the status is "0000" and the dialog shows "done". Only that
                    // status closes the page, and only once the user confirms the dialog.
                    final String status = json.split(":")[0];
                    new AlertDialog.Builder(fragment.getActivity())
                            .setMessage(json.split(":")[1])
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (status.equals("0000")) {
                                        finishWithResult(fragment.getActivity());
                                    }
                                }
                            }).show();
                } else {
                    Toast.makeText(fragment.getActivity(), failText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 带结果"result"="1"关闭页面，让上一页刷新
     */
    static void finishWithResult(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("result", "1");
        // The "result" extra is attached to RESULT_CANCELED.
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }

    /**
     * Checks amount, password and card in that order and shows only the first problem; the amount
     * is checked only for being non-empty.
     */
    private boolean check() {
        if ("".equals(et_money.getText().toString())) {
            Toast.makeText(getActivity(), "您没有输入金额", Toast.LENGTH_SHORT).show();
            return false;
        }
        if ("".equals(et_pwd.getText().toString())) {
            Toast.makeText(getActivity(), "请输入支付密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (id == null || "".equals(id)) {
            Toast.makeText(getActivity(), "请选择银行卡", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Request code 0 matches the chooser opened from the card row, and the pick counts only
        // when the chooser sets result code 0.
        if (requestCode == 0 && resultCode == 0) {
            if (data != null) {
                id = data.getString("id");
                // A missing "no", or one shorter than four characters, throws here, and the catch
                // leaves the label as it was.
                try {
                    String num = data.getString("no").substring(data.getString("no").length() - 4, data.getString("no").length());
                    backname.setText(data.getString("name") + "(" + num + ")");
                } catch (Exception e) {

                }
            }
        }
    }
}
