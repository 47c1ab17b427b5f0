/*
 * Signs a user in with phone number and password, and is the entry point to registration, password
 * recovery, a customer-service call and an alternate login screen. It lives inside the Register
 * activity, whose isShow is switched on while the login request is in flight and off when it
 * returns. A successful login caches uid, member id, password, name and optional contact details
 * in shared preferences and sets noLogin. With that flag set, the next creation of this fragment
 * fills the fields from the cache and logs in automatically. Creating the view also finishes any
 * MainActivity still open.
 */
package com.syletia.jhbfh.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.AppManager;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.LoginBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.ValidUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

/**
 * Implements TextWatcher itself so both fields share one listener that restyles the login button.
 */
public class Login extends BaseFragment implements TextWatcher {
    private EditText et_tel,et_pass;
    private TextView register,login,problem,tv_tianlong_login;

    public static Login newInstance(){
        return new Login();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login,container,false);
        et_tel = (EditText) view.findViewById(R.id.et_tel);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        register = (TextView) view.findViewById(R.id.register);
        login = (TextView) view.findViewById(R.id.login);
        tv_tianlong_login = (TextView) view.findViewById(R.id.tv_tianlong_login);
        problem = (TextView) view.findViewById(R.id.problem);


        //TextChange 监听 对 textview改变的监听
        et_tel.addTextChangedListener(this);
        et_pass.addTextChangedListener(this);

        // Assumes the host activity is Register; isShow(false) resets its state when the view is
        // built.
        Register register = (Register) getActivity();
        register.isShow(false);

        initView();

        //结束掉已打开的MainActivity
        MainActivity mainActivity = (MainActivity) AppManager.getActivity(MainActivity.class);
        if(mainActivity != null){
            mainActivity.finish();
        }

        return view;
    }

    private void initView() {

        //登录按钮按下时改变文字颜色
        login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        login.setTextColor(getResources().getColor(R.color.white_grey));
                        break;
                    case MotionEvent.ACTION_UP:
                        login.setTextColor(getResources().getColor(R.color.white));
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual login goes through check; the auto-login below does not.
                if(check()){
                    postLogin();
                }
            }
        });

        //注册操作
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(RegisterFrag.newInstance());
            }
        });

        //已登录过则自动登录
        if(SharedPreferencesUtils.getBooleanValue("noLogin")){
            try{
                et_tel.setText(SharedPreferencesUtils.getStringValue("mem_id"));
                et_pass.setText(SharedPreferencesUtils.getStringValue("pass"));
                postLogin();
            }catch (Exception e){

            }
        }


        //忘记密码，联系客服
        problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] items = {"找回登录密码", "联系客服"};
                new AlertDialog.Builder(getActivity())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 opens the recovery screen; item 1 places a call.
                                if(which==0){
                                    start(ForgetPwdPop.newInstance());
                                }else{

                                    int isJurisdiction = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                                    // Without CALL_PHONE the permission is requested with request
                                    // code 1 and no call is made on this tap; the user has to pick
                                    // the item again after granting it.
                                    if(isJurisdiction != PackageManager.PERMISSION_GRANTED){
                                        //第2个参数是一个字符串数组，里面是你需要申请的权限 可以设置申请多个权限
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                                    }else{
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000")));
                                    }
                                }
                            }
                        }).show();


            }
        });

        tv_tianlong_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(TianlongLogin.newInstance());
            }
        });

    }


    /**
     * 检查数据 判断能否登录
     */
    private boolean check() {
        // Only the first failing rule is toasted, in this order: empty phone, empty password,
        // under six characters, rejected by ValidUtils.ISSTRNUM, rejected by ValidUtils.ISPHONE;
        // e.g. a password of 12345 stops at the length rule.
        String tel = et_tel.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        boolean flag = false;

        if("".equals(tel)){
            Toast.makeText(getActivity(), "您没有填写电话号", Toast.LENGTH_LONG).show();
        }else if("".equals(pass)){
            Toast.makeText(getActivity(), "您没有填写密码", Toast.LENGTH_LONG).show();
        }else if(pass.length()<6){
            Toast.makeText(getActivity(), "密码最少六位数", Toast.LENGTH_LONG).show();
        }else if(!ValidUtils.ISSTRNUM(pass)){
            Toast.makeText(getActivity(), "密码只能是数字和字母", Toast.LENGTH_LONG).show();
        }else if(!ValidUtils.ISPHONE(tel)){
            Toast.makeText(getActivity(), "电话号不正确", Toast.LENGTH_LONG).show();
        }else{
            flag = true;
        }

        return flag;
    }


    /**
     * 开始登录网络的请求
     * 然后判断并且解析数据
     */
    private void postLogin() {

        final String tel = et_tel.getText().toString().trim();
        final String pass = et_pass.getText().toString().trim();

        final Register register = (Register) getActivity();

        // isShow(true) here and isShow(false) in both callbacks bracket the request.
        register.isShow(true);

        LinkedHashMap<String,String> map = new LinkedHashMap<>();
        map.put("mem",tel);
        map.put("password",pass);
        // LinkedHashMap keeps insertion order, so the JSON fields go out as mem, password, type.
        map.put("type","consignor");

        InternetBean internetBean = new InternetBean("loginrb", map);

        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(internetBean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // No toast on a network error; only the host's isShow state is reset.
                        register.isShow(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        // Runs before the detached check, using the activity captured when the
                        // request started.
                        register.isShow(false);
                        if(getActivity() == null) return;

                        String s = response.replace("\r\n", "");
                        // Any reply containing the text result is treated as failure; otherwise it
                        // is parsed as an array of LoginBean and only the first entry is used.
                        if(s.contains("result")){
                            Toast.makeText(getActivity(),"登录失败",Toast.LENGTH_SHORT).show();
                        }else{
                            Type groupTypeToken = new TypeToken<ArrayList<LoginBean>>() {
                            }.getType();
                            ArrayList<LoginBean> bean = App.getGson().fromJson(s, groupTypeToken);

                            // uid decides which reset action ForgetPwdPop uses, and pass is what
                            // JudgeLoginPwdFragment compares against.
                            SharedPreferencesUtils.putStringValue("uid",bean.get(0).uid.trim());
                            SharedPreferencesUtils.putStringValue("mem_id",bean.get(0).mem_id.trim());
                            SharedPreferencesUtils.putStringValue("pass",bean.get(0).password.trim());
                            SharedPreferencesUtils.putStringValue("name",bean.get(0).name.trim());

                            // contact and address may be absent and are stored only when present;
                            // values stored earlier are then left as they were.
                            if(bean.get(0).contact != null){
                                SharedPreferencesUtils.putStringValue("contact",bean.get(0).contact.trim());
                            }
                            if(bean.get(0).address != null){
                                SharedPreferencesUtils.putStringValue("address",bean.get(0).address.trim());
                            }
                            // Setting noLogin turns on auto-login the next time this fragment is
                            // created.
                            SharedPreferencesUtils.putBooleanValue("noLogin",true);

                            // Fields are cleared before leaving, so the typed password does not
                            // remain in the views.
                            et_tel.setText("");
                            et_pass.setText("");

                            intent2Activity(MainActivity.class,true);

                        }



                    }
                });
    }


    @Override
    protected void lazyLoad() {

    }




    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Switches the button to its active look only when both fields have text; nothing here
        // restores the inactive look.
        if(et_tel.getText().length()>0&&et_pass.getText().length()>0){
            login.setTextColor(getResources().getColor(R.color.white));
            login.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_login));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
