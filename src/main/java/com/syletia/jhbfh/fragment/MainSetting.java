/*
 * Shows a settings menu whose status texts come from an account query posted to a remote endpoint.
 * Each time the fragment becomes visible, and on each refresh tap, the list is cleared and a form
 * with the stored mem_id is posted. The reply is parsed into RealnameBean on OkHttp's background
 * thread. Nine rows are built in a local list, which is then copied into the field list on the UI
 * thread before initDate binds it. Row actions depend on fixed positions: 0 opens real-name
 * details, 2 is ignored once a pay password is set, 6 holds the gesture switch, and 8 switches
 * user. The constructor's num can open a Setting screen automatically after a load.
 */
package com.syletia.jhbfh.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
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
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.adapter.BaseListViewAdapter;
import com.syletia.jhbfh.adapter.MyListViewHolder;
import com.syletia.jhbfh.bean.PaySettingBean;
import com.syletia.jhbfh.bean.RealnameBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.MainDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的设置
 */
@SuppressLint("ValidFragment")
public class MainSetting extends BaseFragment {

    private TextView tv_name;
    private ListView listview;
    private ProgressDialog dialog;
    /**
     * Set to true only when the reply reports issetpwd "1"; while it is true, a tap on row 2 does
     * nothing.
     */
    private boolean isBindPay = false;
    private MainDialog alertDialog;
    /**
     * Created once, on the first initDate call, around the field list; later loads change that
     * same list in place.
     */
    private BaseListViewAdapter adapter;
    /**
     * A value of 1 or 2 makes initDate open Setting with that num. It is reset to 0 after a reply
     * with a member_no and after the num 2 launch.
     */
    int num = 0;

    /**
     * The adapter's backing list; it is changed only on the UI thread, either by the click
     * handlers or by the Runnable posted from the response.
     */
    List<PaySettingBean> list = new ArrayList<>();
    /**
     * num picks which Setting screen, if any, initDate opens by itself after a load.
     */
    public MainSetting(int num) {
        this.num =num;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the order list layout because it supplies the tv_name, listview and refresh views
        // used here.
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        tv_name = ((TextView) view.findViewById(R.id.tv_name));
        //设置标题
        tv_name.setText("设置");
        tv_name.setFocusable(true);
        tv_name.requestFocus();
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("url",SharedPreferencesUtils.getStringValue("ideaUrl"));
                intent2ActivityWithValue(MoneySystemActivity.class,intent,false);
            }
        });
        listview = (ListView) view.findViewById(R.id.listview);
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing and notifying empties the visible menu right away; checkIsBindRealname
                // then clears it again before sending.
                list.clear();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
                checkIsBindRealname();
            }
        });
        // Only creates the dialog; the first query is sent from onSupportVisible, not here.
        showDialog();
        return view;
    }

    /***
     * 实名认证检查
     */
    RealnameBean bean;
    /**
     * Posts the Pmember_QueryPersonAccount state with the stored mem_id and rebuilds the menu from
     * the reply. The steps run in order: clear the list, show the dialog, send the request.
     */
    private void checkIsBindRealname() {
        list.clear();
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        isShow(true);
        // A new client is built for every query.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //生成参数
        RequestBody formBody = new FormEncodingBuilder()
                .add("state","Pmember_QueryPersonAccount")

                .add("cust_mem_id", SharedPreferencesUtils.getStringValue("mem_id"))
                .build();
        //创建一个Request
        final Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.2:8888/RongBaoInterface.ashx")
                .post(formBody)
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread, so all view work is posted with
        // runOnUiThread.
        Call call = mOkHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A detached fragment has no activity, so the failure is dropped without touching
                // the dialog.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read in full before the detachment check.
                String json = response.body().string();
                if (getActivity() == null) return;
                // A null body, an empty one or "[]" takes the failure branch below.
                if(json!=null && !json.equals("") &&!json.equals("[]")){
                    //后台线程只填这个新表，到UI线程再换进适配器的表
                    final List<PaySettingBean> list = new ArrayList<>();
                    try {
                        isShow(false);
                        Type groupTypeToken = new TypeToken<RealnameBean>() {
                        }.getType();
                        bean = App.getGson().fromJson(json, groupTypeToken);
                        // A non-null member_no means the account exists, and statuses come from
                        // the reply. Otherwise every status shows as not bound. Both branches add
                        // nine rows in the same order, so the positions used in initDate stay the
                        // same.
                        if(bean.member_no!=null) {
                            // Clearing num here means a fragment built with num 1 opens nothing
                            // once an account with a member_no is found. Without one, num stays 1,
                            // and every load opens Setting again.
                            num = 0;

                            list.add(new PaySettingBean("实名认证", "已绑定"));
                            if ("1".equals(bean.isbindcard)) {
                                list.add(new PaySettingBean("绑定银行卡", "已绑定"));
                            } else {
                                list.add(new PaySettingBean("绑定银行卡", "未绑定"));
                            }
                            if ("1".equals(bean.issetpwd)) {
                                list.add(new PaySettingBean("设置支付密码", "已绑定"));
                                isBindPay = true;
                            } else {
                                list.add(new PaySettingBean("设置支付密码", "未绑定"));
                            }
                            list.add(new PaySettingBean("忘记支付密码", ""));
                            // The card status is read from the local "bindvip" preference, not
                            // from the server reply.
                            if (SharedPreferencesUtils.getBooleanValue("bindvip")) {
                                list.add(new PaySettingBean("设置天龙卡", "已绑定"));
                            } else {
                                list.add(new PaySettingBean("设置天龙卡", "未绑定"));
                            }
                            list.add(new PaySettingBean("设置基本信息", ""));
                            list.add(new PaySettingBean("手势密码", ""));
                            list.add(new PaySettingBean("忘记登录密码", ""));
                            list.add(new PaySettingBean("切换用户", ""));
                        }else{
                            list.add(new PaySettingBean("实名认证", "未绑定"));
                            list.add(new PaySettingBean("绑定银行卡", "未绑定"));
                            list.add(new PaySettingBean("设置支付密码", "未绑定"));
                            list.add(new PaySettingBean("忘记支付密码", ""));
                            list.add(new PaySettingBean("设置天龙卡", "未绑定"));
                            list.add(new PaySettingBean("设置基本信息", ""));
                            list.add(new PaySettingBean("手势密码", ""));
                            list.add(new PaySettingBean("忘记登录密码", ""));
                            list.add(new PaySettingBean("切换用户", ""));
                        }
                    }catch (Exception e){
                    }finally {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clear plus addAll keeps the list instance the adapter wraps, and
                                // setAdapter in initDate makes the ListView read it again.
                                MainSetting.this.list.clear();
                                MainSetting.this.list.addAll(list);
                                initDate(MainSetting.this.list);
                            }
                        });
                    }


                }else{
                    // On an empty reply the field list is still empty from the clear at the start,
                    // so initDate binds an empty menu after the toast.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isShow(false);
                            Toast.makeText(getActivity(),"获取信息失败",Toast.LENGTH_SHORT).show();
                            initDate(list);
                        }
                    });

                }

            }
        });

    }

    /**
     * Creates the adapter only once, then on every call sets it on the ListView, sets the row
     * click handler and opens any Setting screen num asks for. It runs on the UI thread.
     */
    private void initDate(final List<PaySettingBean> list) {


        final  int listSize = list.size();

        // Every call passes the field list, so the single adapter always wraps
        // MainSetting.this.list.
        if(adapter==null) {
            adapter = new BaseListViewAdapter<PaySettingBean>(list, R.layout.item_setting) {
                @Override
                protected void convert(MyListViewHolder holder, final PaySettingBean item, final int position) {
                    ((TextView) holder.getView(R.id.title)).setText(item.title);
                    // Position 6 is the gesture password row: it shows a switch in place of the
                    // status text, and all other rows hide the switch.
                    if (position == 6) {
                        ((RelativeLayout) holder.getView(R.id.rl_text)).setVisibility(View.GONE);
                        ((RelativeLayout) holder.getView(R.id.rl_gesture_pwd)).setVisibility(View.VISIBLE);
                        final SwitchCompat switchCompat = (SwitchCompat) holder.getView(R.id.switch_compat);
                        // The switch state follows the "gesture" preference each time the row is
                        // bound.
                        if (SharedPreferencesUtils.getBooleanValue("gesture")) {
                            switchCompat.setChecked(true);
                        }else{
                            switchCompat.setChecked(false);
                        }
                        ((SwitchCompat) holder.getView(R.id.switch_compat)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if(isChecked){
                                    switchCompat.setChecked(false);
                                }else{
                                    switchCompat.setChecked(true);
                                }
                                // num 7 is the same value a tap on row 6 would send as position +
                                // 1.
                                Intent intent = new Intent(getActivity(),Setting.class);
                                intent.putExtra("num",7);
                                startActivity(intent);

                            }
                        });
                    } else {
                        ((RelativeLayout) holder.getView(R.id.rl_text)).setVisibility(View.VISIBLE);
                        ((RelativeLayout) holder.getView(R.id.rl_gesture_pwd)).setVisibility(View.GONE);
                    }

                    // A null or empty state clears the text, because a reused row view may still
                    // show an earlier row's status.
                    if (item.state != null && !"".equals(item.state)) {
                        ((TextView) holder.getView(R.id.text)).setText(item.state);
                    } else {
                        ((TextView) holder.getView(R.id.text)).setText("");
                    }
                }
            };

        }
        // The adapter and click handler are set again on every load.
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 passes the last parsed name and cert_no with num 1. If no reply has been
                // parsed yet, the final else branch sends num 1 without them.
                if(position==0 && bean!=null){
                    Intent intent = new Intent(getActivity(),Setting.class);
                    intent.putExtra("name",bean.person_name);
                    intent.putExtra("cert_no",bean.cert_no);
                    intent.putExtra("num",position+1);
                    startActivity(intent);
                } else if (position == 2 && isBindPay) {
                    return;
                }else if(position ==8){
                    // Only after the user confirms does row 8 clear every stored preference, open
                    // Register, and finish both the main activity, found through AppManager, and
                    // the host activity.
                    new AlertDialog.Builder(getActivity()).setMessage("确定切换用户").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferencesUtils.clearAll();
                            Intent intent = new Intent(getActivity(),Register.class);
                            startActivity(intent);
                            AppManager.getActivity(MainActivity.class).finish();
                            getActivity().finish();

                            dialog.cancel();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }else{
                    // Any other row opens Setting with num = position + 1; for example row 3 sends
                    // num 4.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Setting.class);
                    intent.putExtra("num",position+1);
                    startActivity(intent);
                }
            }
        });
        // num is not cleared here, so a value of 1 opens this screen on every load until the
        // response sets num to 0.
        if(num==1) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), Setting.class);
            intent.putExtra("num",1);
            startActivity(intent);
        }
        // The num 2 launch happens only once, because num is cleared right after.
        if(num==2) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), Setting.class);
            intent.putExtra("num",2);
            startActivity(intent);
            num=0;
        }
    }

    /**
     * Any exception from creating the dialog is ignored, which leaves alertDialog null, so isShow
     * does nothing.
     */
    private void showDialog(){

        try {
            alertDialog = new MainDialog(getActivity(), false);
        } catch (Exception e) { }
    }

    /**
     * Shows the dialog for true and cancels it for false; with no dialog it does nothing.
     */
    private void isShow(boolean show) {

        if (alertDialog!= null) {

            if (show) {
                alertDialog.show();
            } else {
                alertDialog.cancel();
            }
        }
    }
    @Override
    protected void lazyLoad() {

    }
    /**
     * The account query runs each time this fragment becomes visible, and this is what makes the
     * first load.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        checkIsBindRealname();
    }
}
