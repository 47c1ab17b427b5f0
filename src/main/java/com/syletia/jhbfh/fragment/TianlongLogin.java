/*
 * Binds a membership number through a GET request with vip and a fixed cardid, after checking that
 * the number is not empty. The reply is first scanned by hand for a state value of E. If it is E,
 * an already-registered dialog is shown and the fragment is popped. Otherwise Gson parses it:
 * state N opens TianlongRealnameBindbankFragment with the first data entry, and state Y stores the
 * login fields and opens MainActivity. The EditTextTools.CallBackMeans callback has an empty body.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.bean.TianlongLoginBean;
import com.syletia.jhbfh.bean.TianlongLoginJsonBean;
import com.syletia.jhbfh.tools.EditTextTools;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;

import okhttp3.Call;

public class TianlongLogin extends BaseFragment implements EditTextTools.CallBackMeans {
    private EditText et_name;
    private EditText et_id_code;
    private Button complete;
    private LinearLayout back;

    public static TianlongLogin newInstance(){
        return new TianlongLogin();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_tianlong_login,container,false);
        back=view.findViewById(R.id.back);
        et_name=view.findViewById(R.id.et_name);
        et_id_code=view.findViewById(R.id.et_id_code);
        complete=view.findViewById(R.id.complete);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check()){
                    String vip=et_name.getText().toString().trim();
                    // The second argument is always the constant, sent as the cardid parameter.
                    bindTianlongCard(vip,"000000");
                }
            }
        });
        // Shows this field's text unmasked.
        et_id_code.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        return view;
    }

    @Override
    protected void lazyLoad() {

    }
    /**
     * Only rejects an empty trimmed member number. There is no format check.
     */
    private boolean check(){
        boolean flag=true;
        String name=et_name.getText().toString().trim();
        if("".equals(name)){
            Toast.makeText(getActivity(),"会员号没有输入",Toast.LENGTH_LONG).show();
            flag=false;
        }
        return flag;
    }
    private void bindTianlongCard(String name, String id) {
        String url="http://203.0.113.10:8090/TMSLogin.ashx";
        OkHttpUtils
                .get()
                .url(url)
                .addParams("vip",name)
                .addParams("cardid",id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The failure toast is shown only while the fragment is still attached.
                        e.toString();
                        if(getActivity()==null) return;
                        Toast.makeText(getActivity(),"网络连接失败",Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        if(getActivity()==null) return;
                        // Any exception from the hand parsing, the Gson parsing or a missing field
                        // is caught below and shown as a login-failure toast.
                        try {
                            String s=response.replace("\r\n","");
                            // The state value is taken from 8 characters after "state" up to 3
                            // characters before "msg". For {"state":"E","msg":"x"} that gives
                            // indices 10 to 11, which is "E". This works only when state comes
                            // before msg and the JSON has no spaces.
                            int endindex=s.indexOf("msg");
                            int endindex2=endindex-3;
                            int stateIndex=s.indexOf("state");
                            int stateIndex2=stateIndex+8;
                            boolean isE="E".equals(s.substring(stateIndex2,endindex2));
                            if(isE){
                                String[] messageA=s.split(",");
                                String[] messages=messageA[1].split(":");
                                String message=messages[1].substring(1,messages[1].length()-1);
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("该会员已注册过，请直接使用该会员对应的手机号码登录。默认初始密码为身份号后六位。如有疑问请致电0451-00000000咨询")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                                pop();

                                            }
                                        }).show();
                            }else {
                                Type groupTypeToken = new TypeToken<TianlongLoginBean>() {}
                                        .getType();
                                TianlongLoginBean bean = App.getGson().fromJson(s,
                                        groupTypeToken);
                                // States other than N and Y do nothing.
                                if("N".equals(bean.state)){
                                    TianlongLoginJsonBean tlbean=bean.data.get(0);
                                    start(TianlongRealnameBindbankFragment.newInstance(tlbean));
                                }else if("Y".equals(bean.state)){
                                    //登录成功
                                    SharedPreferencesUtils.putStringValue("uid",bean.data.get(0).getUid().trim());
                                    // Required fields are trimmed directly. Contact and address
                                    // are saved only when the server supplies them.
                                    SharedPreferencesUtils.putStringValue("mem_id",bean.data.get(0).getMem_id().trim());
                                    SharedPreferencesUtils.putStringValue("pass",bean.data.get(0).getPassword().trim());
                                    SharedPreferencesUtils.putStringValue("name",bean.data.get(0).getName().trim());
                                    if(bean.data.get(0).getContact()!=null)
                                        SharedPreferencesUtils.putStringValue("contact",bean.data.get(0).getContact().trim());
                                    if(bean.data.get(0).getAddress()!=null)
                                        SharedPreferencesUtils.putStringValue("address",bean.data.get(0).getAddress().trim());
                                    //设置无需重复登陆
                                    SharedPreferencesUtils.putBooleanValue("noLogin",true);
                                    intent2Activity(MainActivity.class,true);
                                }
                            }
                        }catch (Exception e){
                            // Reached for malformed replies as well as parse failures.
                            e.toString();
                            Toast.makeText(getActivity(),"登录失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Required by EditTextTools.CallBackMeans. The body is empty.
     */
    @Override
    public void getEditText(boolean editTextNull) {

    }
}
