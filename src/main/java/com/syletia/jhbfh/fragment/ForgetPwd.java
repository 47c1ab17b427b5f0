/*
 * Password reset screen: the user asks for an SMS code, which is generated on the device, sent by
 * an HTTP form post on a background thread, and the gateway reply is brought back to the UI thread
 * through myHandler. Once the typed code matches and the new password passes the checks, the new
 * password is posted to the server. The tv_code button, startWait, isGo and timeCount together run
 * a two-minute resend countdown. check2 must run before sendValidCode because it sets tel, and
 * check can pass only after a send has set currentvalidCode.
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

public class ForgetPwd extends BaseFragment {


    private TextView register;
    private TextView et_tel, tv_code;
    /**
     * Sequence number written into each SMS text; the first send uses 11.
     */
    private int status_code = 10;
    /**
     * Becomes true once the gateway accepts a message; while true, sendValidCode does nothing
     * until the countdown ends or a failure resets it.
     */
    private boolean startWait = false;
    private EditText et_code, et_pass, et_again_pass;
    /**
     * Null until the first send, so check rejects every code entered before then.
     */
    private String currentvalidCode;
    /**
     * False while the countdown shows seconds, which makes tv_code clicks do nothing.
     */
    private boolean isGo = true;
    private String tel;
    private TimeCount timeCount;

    public ForgetPwd() {
    }

    public static ForgetPwd newInstance() {
        return new ForgetPwd();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgetpwd, container, false);
        register = (TextView) view.findViewById(R.id.register);
        et_tel = (TextView) view.findViewById(R.id.et_tel);
        et_code = (EditText) view.findViewById(R.id.et_code);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        et_again_pass = (EditText) view.findViewById(R.id.et_again_pass);
        tv_code = (TextView) view.findViewById(R.id.tv_code);

        // Pre-fills the phone field with the stored mem_id when one exists.
        if(SharedPreferencesUtils.getStringValue("mem_id")!=null){
            et_tel.setText(SharedPreferencesUtils.getStringValue("mem_id"));
        }
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check()) {
                    postNewPwd();
                }
            }
        });
        tv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isGo blocks a resend during the countdown; check2 also stores the phone number
                // in tel for this call.
                if (isGo && check2()) {
                    sendValidCode(tel);
                }
            }
        });


        return view;
    }

    @Override
    protected void lazyLoad() {

    }



    /**
     * Tests run in this order: empty password, empty code, code mismatch, confirmation mismatch,
     * fewer than six characters, then ValidUtils.ISSTRNUM. The first failure shows a toast and
     * returns false. All values are trimmed, so "  abc12 " counts as five characters and fails the
     * length test.
     */
    private boolean check() {
        boolean isSuccess = false;
        String code = et_code.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        String again = et_again_pass.getText().toString().trim();

        if ("".equals(pass)) {
            Toast.makeText(getActivity(), "您没有填写密码", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if ("".equals(code)) {
            Toast.makeText(getActivity(), "您没有填写校验密码", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (!code.equals(currentvalidCode)) {
            Toast.makeText(getActivity(), "验证码不正确", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (!pass.equals(again)) {
            Toast.makeText(getActivity(), "两次密码不一致", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (pass.length() < 6) {
            Toast.makeText(getActivity(), "密码最少六位数", Toast.LENGTH_LONG).show();
            return isSuccess;
        }
        if (!ValidUtils.ISSTRNUM(pass)) {
            Toast.makeText(getActivity(), "密码只能是数字和字母", Toast.LENGTH_LONG).show();
            return isSuccess;
        }
        isSuccess = true;
        return isSuccess;
    }

    private boolean check2() {
        boolean isSuccess = false;
        // Only an empty string is rejected; whitespace counts as a filled-in number here.
        tel = et_tel.getText().toString();
        if ("".equals(tel)) {
            Toast.makeText(getActivity(), "您没有填写电话", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        isSuccess = true;
        return isSuccess;
    }

    private void postNewPwd() {
        // A non-empty stored uid selects the updateforgetpwd action and adds uid to the body; an
        // empty uid selects updateforgetpwdrb and sends only tel and newpass.
        String uid = SharedPreferencesUtils.getStringValue("uid");
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if(uid.length()>0){
            map.put("uid", uid);
        }
        map.put("tel", et_tel.getText().toString().trim());
        map.put("newpass", et_pass.getText().toString().trim());
        InternetBean bean =null;
        if(uid.length()>0){
            bean = new InternetBean("updateforgetpwd", map);
        }else{
            bean = new InternetBean("updateforgetpwdrb", map);
        }
        OkHttpUtils.postString().url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html").mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {

                String json = response.replace("\r\n", "");
                Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                }.getType();
                // Only "ok" and "no" produce a dialog; any other result shows nothing. The
                // getActivity checks keep dialogs from being built after the fragment has been
                // detached.
                final ArrayList<ResultState> bean = App.getGson().fromJson(json, groupTypeToken);
                if (bean.get(0).result.equals("ok")) {
                    if (uid.length() > 0) {
                        // The stored password is updated only in the logged-in case, where uid was
                        // non-empty.
                        SharedPreferencesUtils.putStringValue("pass", et_pass.getText().toString().trim());
                    }
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity()).setMessage("修改密码成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pop();
                        }
                    }).show();
                }
                if (bean.get(0).result.equals("no")) {
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity()).setMessage("修改密码失败").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pop();
                        }
                    }).show();
                }
            }
        });


    }

    public void sendValidCode(String phone) {
        if (!startWait) {
            // The sequence number goes up on every attempt, including ones the gateway later
            // rejects. nextInt(900000) returns 0..899999, so adding 100000 keeps the code at six
            // digits, e.g. 23456 gives "123456".
            status_code++;
            // six-digit code in 100000..999999
            currentvalidCode = (new SecureRandom().nextInt(900000) + 100000) + "";

            try {
                // The countdown starts before the message is sent, so the button locks at once;
                // onWsFailBack unlocks it if the gateway rejects the message.
                startCount();
                String voiceVerifyContent = "验证码为：【" + currentvalidCode
                        + "】您正在使用易贷宝的注册功能，请将此验证码输入。如非本人操作，请勿泄漏(序号："
                        + status_code + ")【易贷宝】";

                // The message is URL-encoded as UTF-8 for the form body; the exception can occur
                // only if the charset is unsupported.
                String MsgContent = URLEncoder.encode(voiceVerifyContent,
                        "utf-8");
                String data = "sname=YOUR_SMS_USER&spwd=YOUR_SMS_PASSWORD&scorpid=&sprdid=YOUR_SMS_PRODUCT_ID&sdst="
                        + phone + "&smsg=" + MsgContent;
                final String data1 = data;
                // Android forbids network I/O on the main thread, so the post runs on a new thread
                // and returns its reply to myHandler as message 1.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = Send
                                .SMS(data1,
                                        "http://cf.51welink.com/submitdata/service.asmx/g_Submit");
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle data = new Bundle();
                        data.putString("result", result);
                        msg.setData(data);
                        myHandler.sendMessage(msg);
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void onWsSuccessBack(String result) {

        // Only an exact "OK" marks the code as sent and keeps the countdown running.
        if (result != null && result.equals("OK")) {
            startWait = true;
            Toast.makeText(getActivity(), "验证码正在发送请注意查收!", Toast.LENGTH_LONG)
                    .show();

        } else if (result != null && result.equals("No")) {
        }
    }

    public void onWsFailBack() {
        Toast.makeText(getActivity(), "验证码发送失败!", Toast.LENGTH_LONG).show();
        // Cancels any running countdown and restores the button, so the user can request a new
        // code at once.
        if (timeCount != null) {
            timeCount.cancel();
            updCodeTime("重新发送");
        }
        startWait = false;
    }

    private void startCount() {
        // 120000 ms, i.e. two minutes.
        long time = 1000 * 60 * 2;
        // The timer is created once and restarted on later sends, so each send reuses the same
        // onTick and onFinish handlers.
        if (timeCount == null) {
            timeCount = new TimeCount(time) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    updCodeTime(currentTime + "");

                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the wait flag is cleared and the button is
                    // re-enabled.
                    startWait = false;
                    updCodeTime("重新发送");

                }
            };
            timeCount.start();

        } else {
            timeCount.start();
        }
    }


    public void updCodeTime(String timeCode) {
        // "重新发送" acts as the reset value and re-enables the button; any other value is taken as
        // seconds left, e.g. "45" shows "还有45秒" with the button disabled.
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
     * A Handler built with no arguments uses the looper of the thread that creates it, here the
     * thread that creates the fragment, so its callbacks can update views.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null) return;
            switch (msg.what)
            {
                case 1:
                    String actResult = msg.getData().getString("result");
                    if (actResult != null && actResult.contains("State")) {
                        // the two characters after <State> are "0<" when the gateway accepted the message
                        int SindexOf = actResult.indexOf("<State>");
                        String State = actResult.substring((SindexOf + 7),
                                SindexOf + 9);
                        if ("0<".equals(State)) {
                            onWsSuccessBack("OK");
                        } else {
                            onWsFailBack();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
