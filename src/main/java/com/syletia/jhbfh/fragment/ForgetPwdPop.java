/*
 * Runs a password-reset screen: the user asks for a six-digit code sent by SMS to a phone number,
 * then submits that code with a new password. sendValidCode generates the code and remembers it
 * and the target number in fields. It also starts the resend countdown and posts the SMS on a
 * worker thread, whose reply comes back through myHandler. check later compares the typed code and
 * phone with those remembered values, so a code must be requested before a reset can pass.
 * postNewPwd sends the new password as JSON and closes the activity after either outcome dialog.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.Send;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;
import com.syletia.jhbfh.utils.ValidUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class ForgetPwdPop extends BaseFragment {
    private TextView register;
    private EditText et_tel,et_code,et_pass,et_again_pass;
    private TextView tv_code;
    /**
     * Set from the phone field by check2 and by check; check2 keeps it untrimmed, check trims it.
     */
    private String tel;//电话号码
    /**
     * Null until the first sendValidCode call, so check fails on the code comparison until a code
     * has been generated.
     */
    private String currentvalidCode;//验证码
    /**
     * Trimmed number the last code went to; check requires the current phone field to equal it, so
     * changing the number after requesting a code makes verification fail.
     */
    private String codeTel;//验证码发往的电话号码

    //判断是否可发起请求
    private boolean startWait = false;
    /**
     * Incremented before each code is built and shown in the SMS text as a sequence number, so the
     * first message carries 11.
     */
    private int status_code = 10;
    /**
     * Cleared while the countdown shows remaining seconds and set again when the button shows the
     * resend label; the code button's click acts only while it is true.
     */
    private boolean isGo = true;

    /**
     * Created on the first send and restarted on later sends.
     */
    private TimeCount timeCount;


    public static ForgetPwdPop newInstance(){
        return new ForgetPwdPop();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgetpwd_pop,container,false);
        register = (TextView) view.findViewById(R.id.register);
        et_tel = (EditText) view.findViewById(R.id.et_tel);
        et_code = (EditText) view.findViewById(R.id.et_code);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        et_again_pass = (EditText) view.findViewById(R.id.et_again_pass);
        tv_code = (TextView) view.findViewById(R.id.tv_code);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        //修改密码的操作
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset is posted only after every local check passes, including the match
                // against the last sent code and number.
                if(check()){

                    postNewPwd();

                }
            }
        });

        //发送验证码的操作
        tv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check2 also refreshes tel, which is then passed on as the destination number.
                if(isGo && check2()){
                    sendValidCode(tel);
                }
            }
        });

        return view;
    }


    /**
     * 判断验证数据
     */
    private boolean check() {
        // Checks run in a fixed order and only the first failing one is toasted; for example an
        // empty password is reported even if the phone is also empty.
        tel = et_tel.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        String again = et_again_pass.getText().toString().trim();

        boolean flag = false;
        if("".equals(pass)){
            Toast.makeText(getActivity(), "您没有填写密码", Toast.LENGTH_SHORT).show();
        }else if("".equals(code)){
            Toast.makeText(getActivity(), "您没有填写校验密码", Toast.LENGTH_SHORT).show();
        }else if ("".equals(tel)){
            Toast.makeText(getActivity(), "您没有填写电话", Toast.LENGTH_SHORT).show();
        }else if(!code.equals(currentvalidCode) || !tel.equals(codeTel)){
            Toast.makeText(getActivity(), "验证码不正确", Toast.LENGTH_SHORT).show();
        }else if(!pass.equals(again)){
            Toast.makeText(getActivity(), "两次密码不一致", Toast.LENGTH_SHORT).show();
        }else if(pass.length()<6){
            Toast.makeText(getActivity(), "密码最少六位数", Toast.LENGTH_LONG).show();
        }else if(!ValidUtils.ISSTRNUM(pass)){
            Toast.makeText(getActivity(), "密码只能是数字和字母", Toast.LENGTH_LONG).show();
        }else{
            flag = true;
        }

        return flag;
    }


    /**
     * 判断验证数据2
     */
    private boolean check2() {
        boolean flag=false;

        // Not trimmed here; sendValidCode trims the number when it saves codeTel.
        tel = et_tel.getText().toString();

        if("".equals(tel)){
            Toast.makeText(getActivity(), "您没有填写电话", Toast.LENGTH_SHORT).show();
        }else{
            flag = true;
        }

        return flag;
    }


    /**
     * 提交新密码
     */
    private void postNewPwd() {
        // A stored uid (written by Login after a successful sign-in) selects the updateforgetpwd
        // action and is sent along; with an empty uid the request uses updateforgetpwdrb and
        // carries only tel and newpass.
        final String uid = SharedPreferencesUtils.getStringValue("uid");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if(uid.length() > 0){
            map.put("uid",uid);
        }
        map.put("tel",et_tel.getText().toString().trim());
        map.put("newpass",et_pass.getText().toString().trim());


        InternetBean internetBean;
        if(uid.length() > 0){
            internetBean = new InternetBean("updateforgetpwd", map);
        }else{
            internetBean = new InternetBean("updateforgetpwdrb", map);
        }
        // The body is the InternetBean serialized to JSON by the app's shared Gson instance.
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(internetBean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // Callbacks can arrive after the fragment is detached; getActivity() is
                        // null then and the toast is skipped.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (getActivity() == null) return;
                        // Line breaks are removed before parsing; the reply is read as a JSON
                        // array and only its first ResultState is consulted.
                        String s = response.replace("\r\n", "");
                        Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                        }.getType();
                        ArrayList<ResultState> bean = App.getGson().fromJson(s, groupTypeToken);

                        // ok and no each show a dialog whose button finishes the hosting activity;
                        // any other result shows nothing.
                        if(bean.get(0).result.equals("ok")){
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("修改密码成功")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).show();
                        }
                        if(bean.get(0).result.equals("no")){
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("修改密码失败")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).show();
                        }
                    }
                });
    }


    /**
     * 生成验证码并通过短信发送
     */
    public void sendValidCode(String phone) {
        // While startWait is true (an SMS was confirmed sent and the countdown is running) the
        // call does nothing.
        if(!startWait){
            status_code++;
            // nextDouble is in [0,1), so random_num is in [1,10) and s in [100000,1000000); the
            // int cast yields a six-digit code, e.g. 0.5 gives 5.5, then 550000.
            double random_num = new SecureRandom().nextDouble() * 9 + 1;
            double s = random_num * 100000;
            currentvalidCode = (int)s+"";
            codeTel = phone.trim();

            try {
                // The countdown starts before the SMS is attempted, disabling the button; a
                // failure reply later cancels it.
                startCount();

                String account = "SMS_ACCOUNT";
                String pwd = "SMS_PASSWORD";
                String destmobile = phone;
                String msg = "验证码为：【"+currentvalidCode+"】您正在使用易贷宝的注册功能，请将此验证码输入。如非本人操作，请勿泄漏(序号："+status_code+")【易贷宝】";

                // The text goes into a form-encoded body, so it is URL-encoded as UTF-8; only this
                // call throws UnsupportedEncodingException, caught below.
                msg = URLEncoder.encode(msg,"utf-8");
                final String data = "sname="+account+"&spwd="+pwd+"&scorpid=&sprdid=1012818&sdst="+destmobile+"&smsg="+msg;

                // Send.SMS runs on a new thread and its reply is handed to myHandler as message 1
                // with the raw text under the key result, so the UI updates run on the thread that
                // owns myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = Send.SMS(data, "http://cf.51welink.com/submitdata/service.asmx/g_Submit");

                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("result", result);
                        message.setData(bundle);
                        myHandler.sendMessage(message);
                    }
                }).start();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    Bundle b=msg.getData();
                    String result = b.getString("result");
                    // A null reply, or one without State, is ignored and leaves the countdown
                    // running.
                    if(result!=null&&result.contains("State")){
                        int startnum = result.indexOf("<State>");
                        // Takes the two characters after <State>; a reply containing
                        // <State>0</State> gives 0<, meaning success, while <State>12</State>
                        // gives 12 and counts as failure.
                        String res = result.substring(startnum+7, startnum+9);
                        if("0<".equals(res)){
                            onWsSuccessBack("OK");
                        }else{
                            onWsFailBack();
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    //判断短信是否发送成功
    public void onWsSuccessBack(String result) {
        // Only OK has an effect: startWait then blocks further sends until the countdown finishes
        // or a failure resets it.
        if(result!=null&&result.equals("OK")){
            startWait = true;
            Toast.makeText(getActivity(), "验证码正在发送请注意查收!", Toast.LENGTH_LONG).show();
        }else if(result!=null&&result.equals("No")){
        }
    }

    public void onWsFailBack() {
        Toast.makeText(getActivity(), "验证码发送失败!", Toast.LENGTH_LONG).show();

        // timeCount is null only if no countdown was ever created; otherwise it is stopped and the
        // button re-enabled.
        if (timeCount != null) {
            timeCount.cancel();
            updCodeTime("重新发送");
        }
        // Clearing startWait lets the next tap send a new code at once.
        startWait = false;
    }


    /**
     * 开始计时
     */
    private void startCount() {
        if (timeCount == null) {
            // 120 × 1000 is handed to TimeCount as its total duration.
            int totalTime = 120*1000;//倒计时总时间

            timeCount = new TimeCount(totalTime) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);

                    // currentTime comes from TimeCount and is shown as the remaining seconds.
                    updCodeTime(currentTime + "");
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, sending is allowed again.
                    startWait = false;
                    updCodeTime("重新发送");
                }
            };
            timeCount.start();
        } else {
            timeCount.start();
        }
    }

    /**
     * 更新验证码按钮的倒计时显示
     */
    public void updCodeTime(String timeCode) {
        // The exact resend label is the signal to enable the button; any other text is treated as
        // a seconds count, shown as 还有N秒, with the button disabled.
        if (timeCode.equals("重新发送")) {
            tv_code.setEnabled(true);
            isGo = true;
            tv_code.setText(timeCode);
        } else {
            tv_code.setEnabled(false);
            isGo = false;
            tv_code.setText("还有" + timeCode + "秒");
        }
    }

    /**
     * Left empty; this screen loads nothing lazily.
     */
    @Override
    protected void lazyLoad() {

    }
}
