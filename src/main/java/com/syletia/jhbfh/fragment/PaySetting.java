/*
 * Shows the account settings menu inside the Setting activity. On view creation it queries the
 * member's account by the stored "mem_id". From the RealnameBean it builds eight rows and marks
 * realname, bound card and pay password "已绑定" where the reply says so, then fills the ListView.
 * Each row position opens a fixed screen. The last row clears stored preferences and returns to
 * registration. The static entryPoint, set by newInstance, can push the bank list, realname or
 * set-password screen right away, and the menu still loads beneath it.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.AppManager;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.PaySettingBean;
import com.syletia.jhbfh.bean.RealnameBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 支付设置
 */

public class PaySetting extends BaseFragment {

    /**
     * Shows the rows that initDate builds from the account reply.
     */
    private ListView listview;
    private BaseListViewAdapter adapter;
    /**
     * isBindPay becomes true when the account reply's issetpwd is "1", and then tapping the
     * "设置支付密码" row does nothing.
     */
    private boolean isBindPay = false, isBindRealname = false;
    /**
     * Rows are appended in a fixed order, and the click switch in initDate relies on that order by
     * position.
     */
    List<PaySettingBean> list = new ArrayList<>();
    /**
     * It is static, so the value comes from the most recent newInstance call, whichever instance
     * reads it in onCreateView.
     */
    private static String entryPoint;
    /**
     * The last parsed account reply; row 0 passes its person_name and cert_no to the Realname
     * screen.
     */
    RealnameBean bean;

    /**
     * Resetting to "" means onCreateView opens no extra screen.
     */
    public static PaySetting newInstance() {

        PaySetting fragment = new PaySetting();
        entryPoint = "";
        return fragment;
    }

    /**
     * onCreateView recognizes "bangka", "shiming" and "settingPass"; any other value opens nothing
     * extra.
     */
    public static PaySetting newInstance(String ep) {
        PaySetting fragment = new PaySetting();
        entryPoint = ep;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paysetting, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back finishes the host activity with RESULT_CANCELED and the extra "result" set
                // to "4".
                Intent intent = new Intent();
                intent.putExtra("result", "4");
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });
        // The account fetch starts before any entry-point screen is pushed, so the menu is filled
        // underneath it.
        checkIsBindRealname();
        // The three values are distinct, so at most one screen is pushed.
        if ("bangka".equals(entryPoint)) {
            start(BankList.newInstance());
        }
        if ("shiming".equals(entryPoint)) {
            // The realname screen opens with an empty name and certificate number, because no
            // account data has arrived yet.
            start(Realname.newInstance("", ""));
        }
        if ("settingPass".equals(entryPoint)) {
            start(SetPayPass.newInstance());
        }
        return view;
    }

    @Override
    protected void lazyLoad() {

    }


    /**
     * Builds the adapter over the given rows; each row shows its title, plus its state text or an
     * empty string when the state is null or empty.
     */
    private void initDate(List<PaySettingBean> list) {

        adapter = new BaseListViewAdapter<PaySettingBean>(list, R.layout.item_setting) {
            @Override
            protected void convert(MyListViewHolder holder, PaySettingBean item, int position) {

                ((TextView) holder.getView(R.id.title)).setText(item.title);

                // The text view is set in both branches, so each bind writes the state explicitly,
                // even when it is blank.
                if (item.state != null && !"".equals(item.state)) {
                    ((TextView) holder.getView(R.id.text)).setText(item.state);
                } else {
                    ((TextView) holder.getView(R.id.text)).setText("");
                }
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 7 follow the order in which checkIsBindRealname appends rows.
                // Reordering rows there needs the same change here.
                switch (position) {
                    case 0://实名认证
                        start(Realname.newInstance(bean.person_name, bean.cert_no));
                        break;
                    case 1://绑定银行卡
                        start(BankList.newInstance());
                        break;
                    case 2://设置支付密码
                        // Once a pay password is set, this row ignores taps; changing the password
                        // goes through row 3.
                        if (!isBindPay) {
                            start(SetPayPass.newInstance());
                        }
                        break;
                    case 3://忘记支付密码
                        start(ChangePaySetting.newInstance());
                        break;
                    case 4://设置天龙卡
                        start(BindTianlongCardList.newInstance());
                        break;
                    case 5://设置基本信息
                        start(UserInfo.newInstance());
                        break;
                    case 6://忘记登录密码
                        start(ForgetPwd.newInstance());
                        break;
                    case 7://切换用户
                        new AlertDialog.Builder(getActivity())
                                .setMessage("确定切换用户")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing all preferences removes "rbnum" and "mem_id",
                                        // which every request here reads. Register opens, and then
                                        // both MainActivity, looked up via AppManager, and the
                                        // host activity are finished.
                                        SharedPreferencesUtils.clearAll();
                                        Intent intent = new Intent(getActivity(), Register.class);
                                        startActivity(intent);
                                        AppManager.getActivity(MainActivity.class).finish();
                                        getActivity().finish();

                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();

                        break;
                }
            }
        });
    }


    /**
     * 是否设置支付密码
     */
    private void checkIsBind() {

        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();

        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_CheckIsSetPWD")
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
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setting.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                final String json = response.body().string();
                if (getActivity() == null) return;

                try {
                    if (!"".equals(json)) {
                        if ("True".equals(json)) {
                            isBindPay = true;
                        } else {
                            isBindPay = false;
                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkIsBindRealname();
                        }
                    });
                }
            }
        });
    }

    /**
     * 是否绑定实名认证
     */
    private void checkIsBindRealname() {
        // Fetches the member's account by "mem_id" and turns it into the eight menu rows, then
        // hands them to initDate on the UI thread.
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        OkHttpClient mOkHttpClient = new OkHttpClient();

        // Only the query state and cust_mem_id are sent.
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_QueryPersonAccount")
                .add("cust_mem_id", SharedPreferencesUtils.getStringValue("mem_id"))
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
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setting.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                final String json = response.body().string();
                // A detached fragment has no activity, so the reply is ignored and the menu stays
                // empty.
                if (getActivity() == null) return;


                try {
                    // The indicator is hidden before parsing, so it is also gone if parsing
                    // throws.
                    setting.isShow(false);
                    Type groupTypeToken = new TypeToken<RealnameBean>() {
                    }.getType();
                    bean = App.getGson().fromJson(json, groupTypeToken);
                    // A non-null member_no marks the account as verified. isbindcard and issetpwd
                    // equal to "1" mark the card and password rows; for example, "1" and "0" give
                    // "已绑定" on rows 0 and 1 and a blank row 2.
                    if (bean.member_no != null) {
                        list.add(new PaySettingBean("实名认证", "已绑定"));
                        if ("1".equals(bean.isbindcard)) {
                            list.add(new PaySettingBean("绑定银行卡", "已绑定"));
                        } else {
                            list.add(new PaySettingBean("绑定银行卡", ""));
                        }

                        if ("1".equals(bean.issetpwd)) {
                            list.add(new PaySettingBean("设置支付密码", "已绑定"));
                            isBindPay = true;
                        } else {
                            list.add(new PaySettingBean("设置支付密码", ""));
                        }
                        list.add(new PaySettingBean("忘记支付密码", ""));
                        list.add(new PaySettingBean("设置天龙卡", ""));
                        list.add(new PaySettingBean("设置基本信息", ""));
                        list.add(new PaySettingBean("忘记登录密码", ""));
                        list.add(new PaySettingBean("切换用户", ""));
                        isBindRealname = true;

                    } else {
                        // An unverified account gets the same eight titles, all with empty state.
                        list.add(new PaySettingBean("实名认证", ""));
                        list.add(new PaySettingBean("绑定银行卡", ""));
                        list.add(new PaySettingBean("设置支付密码", ""));
                        list.add(new PaySettingBean("忘记支付密码", ""));
                        list.add(new PaySettingBean("设置天龙卡", ""));
                        list.add(new PaySettingBean("设置基本信息", ""));
                        list.add(new PaySettingBean("忘记登录密码", ""));
                        list.add(new PaySettingBean("切换用户", ""));
                        isBindRealname = false;
                    }
                } catch (Exception e) {
                    // Returning from catch still runs finally, so initDate shows whatever rows
                    // were appended before the exception, possibly none.
                    return;
                } finally {
                    // The adapter is built on the UI thread, since ListView may only be touched
                    // there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initDate(list);
                        }
                    });
                }

            }
        });
    }

}
