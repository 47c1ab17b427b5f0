/*
 * Shows and edits a merchant profile inside a Setting activity. On view creation, initDate posts a
 * JSON request for the stored uid and fills the five fields from the first record returned. The
 * change button validates four fields and posts an update; an "ok" result shows a dialog that
 * closes the activity. Both requests switch Setting's progress display on before sending and off
 * in each callback, so the host must be a Setting.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.bean.BaseUserBean;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class UserInfo extends BaseFragment {
    EditText shopName;
    EditText shopTel;
    EditText shopAddress;
    EditText shop_province;
    EditText shop_city;

    public static UserInfo newInstance(){
        return new UserInfo();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userinfo, container, false);

        shopName = (EditText) view.findViewById(R.id.shop_name);
        shopTel = (EditText) view.findViewById(R.id.shop_tel);
        shopAddress = (EditText) view.findViewById(R.id.shop_address);
        shop_province = (EditText) view.findViewById(R.id.shop_province);
        shop_city = (EditText) view.findViewById(R.id.shop_city);

        view.findViewById(R.id.btn_changeUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read and trimmed again here after check passes, and only name,
                // phone, address and city are sent.
                if(check()) {
                    String user = shopName.getText().toString().trim();
                    String tel = shopTel.getText().toString().trim();
                    String address = shopAddress.getText().toString().trim();
                    String city = shop_city.getText().toString().trim();
                    postChangeUser(user,tel,address,city);
                }
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        getActivity().finish();
            }
        });

        initDate();
        return view;
    }
    /**
     * Returns false with a toast at the first empty field, in the order name, phone, address,
     * city. The input is trimmed first, so whitespace-only text also fails.
     */
    private boolean check(){
        String user = shopName.getText().toString().trim();
        String tel = shopTel.getText().toString().trim();
        String address = shopAddress.getText().toString().trim();
        String city = shop_city.getText().toString().trim();
        if(TextUtils.isEmpty(user)){
            Toast.makeText(getActivity(),"商户名称为空",Toast.LENGTH_SHORT).show();
            return false;
        }else if(TextUtils.isEmpty(tel)){
            Toast.makeText(getActivity(),"商户电话为空",Toast.LENGTH_SHORT).show();
            return false;
        }else if(TextUtils.isEmpty(address)){
            Toast.makeText(getActivity(),"商户地址为空",Toast.LENGTH_SHORT).show();
            return false;
        }else if(TextUtils.isEmpty(city)){
            Toast.makeText(getActivity(),"城市为空",Toast.LENGTH_SHORT).show();
            return false;
        }else
            return true;


    }
    private void initDate() {
        // Casting the host to Setting throws ClassCastException under any other activity.
        // Appending "" to the uid turns a null into the text "null" instead of a null map value.
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("uid", SharedPreferencesUtils.getStringValue("uid")+"");
        map.put("isOnly", "999");
        InternetBean bean = new InternetBean("getTabCommonPickupInfo", map);
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                        setting.isShow(false);
                Toast.makeText(setting,"获取信息失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                        // The progress display is hidden before parsing, so it is cleared even if
                        // the reply cannot be parsed.
                        setting.isShow(false);
                String s = response.replace("\r\n", "");
                Type groupTypeToken = new TypeToken<ArrayList<BaseUserBean>>() {
                }.getType();
                ArrayList<BaseUserBean> bean = App.getGson().fromJson(s, groupTypeToken);
                // Gson returns null for an empty body; both null and an empty list take the
                // failure toast.
                if (bean != null && !bean.isEmpty()) {
                    initView(bean);
                } else {
                    Toast.makeText(setting,"获取信息失败",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Does no validation of its own; the click handler calls it only after check passes.
     */
    public void postChangeUser(String username,String tel,String address,String city) {
        final Setting setting = (Setting) getActivity();
        setting.isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("uid", SharedPreferencesUtils.getStringValue("uid")+"");
        map.put("username", username);
        map.put("tel", tel);
        map.put("city", city);
        map.put("address", address);
        InternetBean bean = new InternetBean("updateregname", map);
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                setting.isShow(false);
                Toast.makeText(setting,"修改用户失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                        setting.isShow(false);
                // This runs after the progress display is hidden through the captured setting, so
                // a detached fragment still clears the display but shows no dialog.
                if (getActivity() == null) return;
                String s = response.replace("\r\n", "");
                Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                }.getType();
                ArrayList<ResultState> bean = App.getGson().fromJson(s, groupTypeToken);
                // Only the first ResultState counts. Success needs its result to equal "ok"; an
                // empty list, a null parse or any other result shows the failure toast.
                String result = bean == null || bean.isEmpty() ? null : bean.get(0).result;
                if(result!=null&&"ok".equals(result)){
                    new AlertDialog.Builder(getActivity()).setMessage("修改用户成功!")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    getActivity().finish();
                                    dialog.cancel();
                                }
                            })
                            .create().show();
                } else {
                    Toast.makeText(setting,"修改用户失败",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    /**
     * Reads only the first record; initDate calls this only with a non-empty list.
     */
    private void initView(ArrayList<BaseUserBean> bean) {
        shopName.setText(getNotNullValue(bean.get(0).contact));
        shopTel.setText(getNotNullValue(bean.get(0).tel));
        shopAddress.setText(getNotNullValue(bean.get(0).Address));
        shop_province.setText(getNotNullValue(bean.get(0).Province));
        shop_city.setText(getNotNullValue(bean.get(0).city));
    }
    private String getNotNullValue(String msg) {
        // TextUtils.isEmpty is true for null as well as "", so a null field is shown as an empty
        // box.
        return TextUtils.isEmpty(msg) ? "" : msg;
    }

    @Override
    protected void lazyLoad() {

    }
}
