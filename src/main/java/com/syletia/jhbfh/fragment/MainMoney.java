/*
 * Shows the user's account summary and gates the money pages on a bound bank card. Whenever the
 * fragment is reported visible, getInitialDate requests the account data for the stored uid. It
 * fills the balance, member number, card number, advert title and a count of completed
 * verifications, and writes flags such as isBank, bindvip, ismemberstatus and ideaUrl into
 * SharedPreferences. The five money rows go through mingxiResult, which opens MoneyActivity only
 * when the stored isBank flag is true and otherwise points the user to Setting. The verification
 * and card rows hand control to the hosting MainActivity, and a MainDialog built by showDialog
 * serves as the loading indicator around each request.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.bean.InitialBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.MainDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;

public class MainMoney extends BaseFragment{
    private LinearLayout mingxi;
    private LinearLayout chongzhi;
    private LinearLayout zhifu;
    private LinearLayout tixian;
    private LinearLayout zhuanzhang;
    private TextView tv_name;
    private TextView money;
    private TextView tv_vip_code;
    private TextView tv_all;
    private LinearLayout authentication;
    private TextView tv_card_number;
    private boolean isBank =false;
    private RelativeLayout rl_tixi;
    private MainDialog alertDialog;
    private TextView dongjiemoney;
   @Override
   @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money, container, false);

        tv_vip_code = (TextView) view.findViewById(R.id.tv_vip_code);
        tv_all = (TextView) view.findViewById(R.id.tv_all);
        authentication = (LinearLayout) view.findViewById(R.id.authentication);
        tv_card_number = (TextView) view.findViewById(R.id.tv_card_number);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setFocusable(true);
        tv_name.requestFocus();
        rl_tixi = (RelativeLayout) view.findViewById(R.id.rl_tixi);
        money = (TextView) view.findViewById(R.id.money);
        chongzhi = (LinearLayout) view.findViewById(R.id.chongzhi);
        zhifu = (LinearLayout) view.findViewById(R.id.zhifu);
        tixian = (LinearLayout) view.findViewById(R.id.tixian);
        zhuanzhang = (LinearLayout) view.findViewById(R.id.zhuanzhang);
        mingxi = (LinearLayout) view.findViewById(R.id.mingxi);
        dongjiemoney = (TextView) view.findViewById(R.id.dongjiemoney);
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInitialDate();
            }
        });
        rl_tixi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "-1");
                intent2ActivityWithValue(MoneySystemActivity.class,intent,false);
            }
        });
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", SharedPreferencesUtils.getStringValue("ideaUrl"));
               MainMoney.this.intent2ActivityWithValue(MoneySystemActivity.class,intent,false);
            }
        });
        authentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the hosting activity is MainActivity; any other host would fail this
                // cast with a ClassCastException.
                MainActivity m = (MainActivity)getActivity();
                m.goToSetting();
            }
        });
        tv_card_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity m = (MainActivity)getActivity();
                m.goToSettingBank();
            }
        });
        chongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The five rows pass codes to mingxiResult: 1 for chongzhi, 2 for zhifu, 3 for
                // tixian, 4 for mingxi and 5 for zhuanzhang. The code reaches MoneyActivity as the
                // list extra.
                mingxiResult("1");

            }
        });
        zhifu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mingxiResult("2");
            }
        });
        tixian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mingxiResult("3");
            }
        });
        mingxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mingxiResult("4");
            }
        });
        zhuanzhang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mingxiResult("5");
            }
        });
       SharedPreferencesUtils.getStringValue("uid");

       // Only the loading dialog is prepared here; the account data is fetched by
       // onSupportVisible, not by this method.
       showDialog();
        return view;

    }
    /**
     * Fetches the account summary with a GET that carries the stored uid as a query parameter,
     * then fills the header views and writes the flags other screens read from preferences. Any
     * exception while parsing or binding is caught; it hides the indicator and shows a toast while
     * the fragment is still attached.
     */
    private void getInitialDate() {
        isShow(true);
        String url = "http://203.0.113.10:8090/APPLogin.ashx";
        OkHttpUtils
                .get()
                .url(url)
                .addParams("uid", SharedPreferencesUtils.getStringValue("uid"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {


                        e.toString();
                        isShow(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String json = response.replace("\r\n", "");

                        // After CRLF removal every backslash is dropped, turning an escaped body
                        // such as [{\"cash_bal\":\"5\"}] into [{"cash_bal":"5"}] that Gson can
                        // parse as an array. Backslashes inside values are dropped as well.
                        json = json.replace("\\", "");

                        try {
                            Type groupTypeToken = new TypeToken<ArrayList<InitialBean>>() {
                            }.getType();
                            // Only the first InitialBean is used; an empty array makes bean.get(0)
                            // throw, which the catch below turns into the failure toast.
                            final ArrayList<InitialBean> bean = App.getGson().fromJson(json, groupTypeToken);
                            // rbnum is overwritten only when membervaules is not empty, so an
                            // empty value keeps the previously stored one.
                            if (!"".equals(bean.get(0).membervaules)) {
                                SharedPreferencesUtils.putStringValue("rbnum", bean.get(0).membervaules);
                            }
                            // A memberstatus of 0 records ismemberstatus as 0 and calls
                            // MainActivity.ChangeSetting. Every other value, including null, is
                            // recorded as 1.
                            if ("0".equals(bean.get(0).memberstatus)) {
                                SharedPreferencesUtils.putStringValue("ismemberstatus", "0");
                                SharedPreferencesUtils.getStringValue("ismemberstatus");
                                MainActivity m = (MainActivity) getActivity();
                                m.ChangeSetting();
                            } else {
                                SharedPreferencesUtils.putStringValue("ismemberstatus", "1");
                            }


                            tv_vip_code.setText("会员号：" + bean.get(0).bindvipvalues);
                            // all counts how many of memberstatus, bindcardstatus, issetpwd and
                            // bindvip equal 1, so four is the most it can reach. For 1, 0, 1, 1 it
                            // reaches 3 and the label reads 认证3/4.
                            int all = 0;
                            if ("1".equals(bean.get(0).memberstatus)) {
                                all = all + 1;
                            }
                            if ("1".equals(bean.get(0).bindcardstatus)) {
                                isBank = true;
                                // mingxiResult checks this isBank preference, not the field, so
                                // the card status stored here decides whether the money pages
                                // open.
                                SharedPreferencesUtils.putBooleanValue("isBank",true);
                                all = all + 1;
                            } else {
                                SharedPreferencesUtils.putBooleanValue("isBank",false);
                            }
                            if ("1".equals(bean.get(0).issetpwd)) {
                                all = all + 1;
                            }
                            if ("1".equals(bean.get(0).bindvip)) {
                                SharedPreferencesUtils.putBooleanValue("bindvip",true);
                                all = all + 1;
                            } else {
                                SharedPreferencesUtils.putBooleanValue("bindvip",false);
                            }

                            tv_all.setText("认证" + all + "/4");
                            money.setText(bean.get(0).cash_bal);
                            dongjiemoney.setText("预收款￥"+bean.get(0).prepayment_bal);
                            tv_card_number.setText(bean.get(0).bindcardvalues);
                            tv_name.setText(bean.get(0).advert);
                            // idea and ideaUrl are kept for the title taps here and in the other
                            // fragments, which pass ideaUrl to MoneySystemActivity.
                            SharedPreferencesUtils.putStringValue("idea",bean.get(0).advert);
                            SharedPreferencesUtils.putStringValue("ideaUrl",bean.get(0).adverturl);
                            isShow(false);
                        } catch (Exception e) {
                            e.toString();
                            isShow(false);
                            // getActivity is null once the fragment is detached, so the toast is
                            // skipped in that case.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "获取信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
    }

    /**
     * Opens MoneyActivity with the given code as the list extra, using request code 0, when the
     * stored isBank flag is true. Otherwise a dialog asks for a bank card first, and its button
     * opens Setting with num set to 2.
     */
    private void mingxiResult(String page) {
        if (SharedPreferencesUtils.getBooleanValue("isBank")) {
            Intent intent = new Intent(getActivity(),MoneyActivity.class);
            intent.putExtra("list", page);
            startActivityForResult(intent, 0);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage("请绑定银行卡后操作")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), Setting.class);
                            intent.putExtra("num", 2);
                            startActivity(intent);
                            dialog.cancel();
                        }
                    })
                    .show();
        }}

    /**
     * A failed construction is swallowed and leaves alertDialog null, so isShow then does nothing.
     */
    private void showDialog() {
        try {
            alertDialog = new MainDialog(getActivity(),false);
        } catch(Exception e) {
        }
    }
    /**
     * Shows the dialog for true and cancels it for false; with no dialog it does nothing.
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

    /**
     * Nothing is deferred here; data loads in onSupportVisible.
     */
    @Override
    protected void lazyLoad() {
    }

    /**
     * Refetches the account data each time the fragment is reported visible, so balances and
     * stored flags are refreshed whenever it is shown again.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getInitialDate();
    }
}
