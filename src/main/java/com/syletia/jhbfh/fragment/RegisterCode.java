/*
 * Registers a phone number using a six-digit SMS verification code generated on the device, then
 * logs the new account in. Creating the view generates a code, starts a 120-second countdown and
 * sends the SMS on a worker thread. The gateway reply comes back through myHandler on the main
 * thread, which either confirms the send or cancels the countdown. The register button compares
 * the typed code with currentvalidCode and checks the password, then postRegister posts JSON; an
 * "ok" result chains into postLogin, which saves the profile to shared preferences and opens
 * MainActivity. The fields startWait, isGo, status_code and currentvalidCode are shared by the
 * send, countdown and click handlers.
 */
package com.syletia.jhbfh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.LoginBean;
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

/**
 * newInstance passes tel and pass through the arguments Bundle, which the framework restores when
 * the fragment is recreated; the no-argument constructor stays usable for that.
 */
@SuppressLint("ValidFragment")
public class RegisterCode extends BaseFragment {
    private TextView register;
    private EditText et_pass_code;
    private TextView tv_code;
    private EditText et_code;
    /**
     * The phone number being registered. It becomes the SMS destination, the memid sent on
     * register and the mem sent on login.
     */
    private String tel;
    /**
     * Starts as the value from the arguments. postRegister replaces it with the typed password
     * before postLogin sends it and stores it.
     */
    private String pass;

    public static RegisterCode newInstance(String tel,String pass){
        RegisterCode register=new RegisterCode();
        Bundle bundle=new Bundle();
        bundle.putString("tel",tel);
        bundle.putString("pass",pass);
        register.setArguments(bundle);
        return register;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment has no arguments, tel and pass stay null.
        Bundle  bundle=getArguments();
        if(bundle!=null){
            tel=bundle.getString("tel");
            pass=bundle.getString("pass");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_registercode,container,false);
        et_code=view.findViewById(R.id.et_code);
        et_pass_code=view.findViewById(R.id.et_pass_code);
        tv_code=view.findViewById(R.id.tv_code);
        register=view.findViewById(R.id.register);
        // Shows the password as plain text instead of masking it.
        et_pass_code.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Runs on every onCreateView, so a recreated view sends a new code unless startWait is
        // already true.
        sendValidCode(tel);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code=et_code.getText().toString();
                // If the typed code differs, nothing is shown. This includes the case where no
                // code has been generated yet, because equals(null) returns false.
                if(code.equals(currentvalidCode)){
                    // Length is counted after trimming, so " abc12 " becomes "abc12", which has 5
                    // characters and gets the minimum-length toast.
                    if(et_pass_code.getText().toString().trim().length()>=6){
                        // The character rule is delegated to ValidUtils.ISSTRNUM. When it returns
                        // false, the toast about digits and letters only is shown.
                        if(ValidUtils.ISSTRNUM(et_pass_code.getText().toString().trim())){
                            postRegister();
                        }else{
                            Toast.makeText(getActivity(),"密码只能是数字和字母",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity(),"密码最少六位数",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        tv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resend label is set only by updCodeTime, after the countdown ends or a send
                // fails. Clicking it then opens a two-choice dialog instead of resending directly.
                if(tv_code.getText().toString().equals("重新发送")){
                    final String[] items=new String[]{"重新发送短信","联系人工客服获取验证码"};
                     new AlertDialog.Builder(getActivity())
                             .setItems(items, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     // Index 0 resends only while isGo is true. Index 1 places a
                                     // call, but only if CALL_PHONE is already granted. Otherwise
                                     // the permission is requested with request code 1 and no call
                                     // is made, so the user must pick the option again.
                                     if(which==0){
                                         if(isGo){
                                             sendValidCode(tel);
                                         }
                                     }else if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                                         ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                                     }else{
                                         startActivity(new Intent(Intent.ACTION_CALL,
                                                 Uri.parse("tel:4000000000")));
                                     }
                                 }
                             }).show();
                }else{
                    // Any other label, such as the layout's initial text, resends directly when
                    // isGo allows it.
                    if(isGo){
                        sendValidCode(tel);
                    }
                }

            }
        });

        return view;
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * Casts the host activity to Register to toggle its busy indicator, so this fragment must be
     * hosted by Register.
     */
    private void postRegister() {
        final Register register= (Register) getActivity();
        register.isShow(true);
        LinkedHashMap<String,String> map=new LinkedHashMap<String,String>();
        pass=et_pass_code.getText().toString().trim();
        map.put("memid",tel);
        map.put("pas",pass);
        // The body is the Gson form of InternetBean with an action name and this map.
        // LinkedHashMap keeps memid before pas in the serialized JSON.
        InternetBean bean=new InternetBean("addrbtelreg",map);
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        register.isShow(false);
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        // Line breaks are stripped before the response is parsed as a JSON array
                        // of ResultState.
                        String s=response.replace("\r\n","");
                        register.isShow(false);
                        // The busy indicator is hidden first. The method then returns if the
                        // fragment has been detached, because the Toast calls below need a
                        // context.
                        if(getActivity()==null) return;
                        Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {}.getType();
                        ArrayList<ResultState> bean = App.getGson().fromJson(s,groupTypeToken);
                        // Only the first element is read. "ok" triggers login, "exists" shows an
                        // already-registered toast, and any other result is ignored without
                        // feedback.
                        if(bean.get(0).result.equals("ok")){
                            Toast.makeText(getActivity(),"注册成功，正在登录!",Toast.LENGTH_LONG).show();
                            postLogin();
                        }
                        if(bean.get(0).result.equals("exists")){
                            Toast.makeText(getActivity(),"已经注册过，请直接登录!",Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    /**
     * Logs in as a consignor using the tel and the pass that postRegister just stored from the
     * password field.
     */
    private void postLogin() {
        final Register register= (Register) getActivity();
        register.isShow(true);
        LinkedHashMap<String,String> map=new LinkedHashMap<String,String>();
        map.put("mem",tel);
        map.put("password",pass);
        map.put("type","consignor");
        InternetBean bean=new InternetBean("loginrb",map);
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        register.isShow(false);
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        register.isShow(false);
                        if(getActivity()==null) return;
                        String s=response.replace("\r\n","");
                        // Success is judged by the body not containing "result". Such a body is
                        // parsed as a LoginBean array, and its first entry supplies every stored
                        // field.
                        if(!s.contains("result")){
                            //登录成功
                            Type groupTypeToken = new TypeToken<ArrayList<LoginBean>>() {}.getType();
                            ArrayList<LoginBean> bean = App.getGson().fromJson(s,groupTypeToken);
                            SharedPreferencesUtils.putStringValue("uid",bean.get(0).uid);
                            SharedPreferencesUtils.putStringValue("mem_id",bean.get(0).mem_id);
                            SharedPreferencesUtils.putStringValue("pass",pass);
                            SharedPreferencesUtils.putStringValue("name",bean.get(0).name);
                            SharedPreferencesUtils.putStringValue("contact",bean.get(0).contact);
                            SharedPreferencesUtils.putStringValue("address",bean.get(0).address);
                            //设置无需重复登陆
                            SharedPreferencesUtils.putBooleanValue("noLogin",true);
                            intent2Activity(MainActivity.class,true);

                        }else{
                            Toast.makeText(getActivity(),"请重新登录",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }



    /**
     * 验证码业务逻辑
     */
    private boolean startWait = false;
    /**
     * Incremented before each send, so the first SMS carries serial 11 and the next carries 12.
     * The serial is embedded in the message text.
     */
    private int status_code = 10;//用于标记时间戳序声号,防止短信冲掉
    /**
     * Replaced on every send, so only the code from the most recent send passes the check in the
     * register button.
     */
    private String currentvalidCode;
    public void sendValidCode(String phone) {
        // startWait becomes true only in onWsSuccessBack. It becomes false again in onWsFailBack
        // or when the countdown finishes, so a second send is possible until the gateway confirms.
        if (!startWait) {// 如果正在发送中断，不允许再次发送
            status_code++;// 时间戳序号加1
            // nextInt(900000) yields 0 to 899999. Adding 100000 gives 100000 to 999999, so the
            // code always has exactly six digits.
            int codeNum = new SecureRandom().nextInt(900000) + 100000;// 随机生成6为验证码
            currentvalidCode = codeNum + "";
            String code = currentvalidCode;
            String serialNo = status_code + "";
            try {
                // The countdown starts before the message is built or sent, so the button is
                // locked even if the gateway later reports failure.
                startCount();// 开始调用倒计时
                String content = "验证码为：【" + code + "】"
                        + "您正在使用易贷宝的注册功能，请将此验证码输入。"
                        + "如非本人操作，请勿泄漏(序号：" + serialNo + ")【易贷宝】";
                // The message is URL-encoded as UTF-8 for the form body. The checked
                // UnsupportedEncodingException is caught below.
                content = URLEncoder.encode(content, "utf-8");
                // Form-encoded request body. The phone number is appended without encoding.
                final String data = "sname=YOUR_SMS_USER&spwd=YOUR_SMS_PASSWORD&scorpid=&sprdid=YOUR_SMS_PRODUCT_ID&sdst="
                        + phone + "&smsg=" + content;
                // The HTTP call runs on a worker thread because Android rejects network I/O on the
                // main thread. The reply is posted back as a Message with what=1.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String result = Send.SMS(data, "http://cf.51welink.com/submitdata/service.asmx/g_Submit");
                        Message message=new Message();
                        message.what=1;
                        Bundle bundle=new Bundle();
                        bundle.putString("result",result);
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
     * Created without an explicit Looper, so it handles messages on the thread that built the
     * fragment, which is the UI thread. That lets it touch views and show toasts.
     */
    Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped.
            if(getActivity()==null) return;
            switch (msg.what){
                case 1:
                    String result=msg.getData().getString("result");
                    // Reads the two characters right after "<State>", which is 7 characters long.
                    // For "<State>0</State>" the slice is "0<", which counts as success. For
                    // "<State>-1</State>" the slice is "-1", which counts as failure. A reply
                    // without "State" triggers neither callback, so the countdown keeps running.
                    if(result!=null&&result.contains("State")){
                        int startnum=result.indexOf("<State>");
                        String res=result.substring(startnum+7,startnum+9);
                        if("0<".equals(res)){
                            onWsSuccessBack("OK");
                        }else{
                            onWsFailBack();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 验证码返回
     *
     * @param result
     */
    public void onWsSuccessBack(String result) {
        if (result != null && result.equals("OK")) {
            startWait = true;
            Toast.makeText(getActivity(), "验证码正在发送请注意查收!",
                    Toast.LENGTH_LONG).show();
        } else if (result != null && result.equals("No")) {
        }
    }
    /**
     * 验证码发送失败
     */
    public void onWsFailBack() {
        Toast.makeText(getActivity(), "验证码发送失败!", Toast.LENGTH_LONG)
                .show();
        if (timeCount != null) {
            //调用定时器的取消方法
            timeCount.cancel();
            updCodeTime("重新发送");
        }
        startWait = false;
    }


    /**
     * 验证码倒计时start
     */
    private TimeCount timeCount;
    /**
     * The 120000 ms TimeCount is created once and started again on later sends. Each tick shows
     * its currentTime in the label.
     */
    private void startCount() {
        if (timeCount == null) {
            timeCount = new TimeCount(120000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    updCodeTime(currentTime + "");
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, another send is allowed and the resend label is
                    // restored.
                    startWait = false;
                    updCodeTime("重新发送");

                }
            };
            timeCount.start();
        } else {
            timeCount.start();
        }
    }
    /** 更新验证码显示倒计时 */
    public void updCodeTime(String timeCode) {
        if (timeCode.equals("重新发送")) {
            tv_code.setEnabled(true);
            isGo=true;
            tv_code.setText(timeCode);
        } else {
            tv_code.setEnabled(false);
            isGo=false;
            tv_code.setText("还有" + timeCode + "秒");
        }
    }
    /**
     * True until the first countdown tick. It gates both resend paths in the tv_code click
     * handler.
     */
    private boolean isGo=true;
}
