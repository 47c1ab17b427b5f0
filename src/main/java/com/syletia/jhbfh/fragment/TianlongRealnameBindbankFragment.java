/*
 * Runs a form that binds an account using a login record passed in through newInstance. The name
 * and card number from that record are shown masked, and the phone number is filled in when it
 * starts with "1". The code button posts a form request; a "0000" reply starts a 120000 ms
 * countdown that locks the button. The complete button validates the fields and sends a GET
 * request. If that reply has data and state Y, it is saved to SharedPreferences and the screen
 * switches to MainActivity.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.bean.TianlongLoginBean;
import com.syletia.jhbfh.bean.TianlongLoginJsonBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;
import com.syletia.jhbfh.utils.ValidUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;

public class TianlongRealnameBindbankFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout back;
    private TextView complete;
    private TextView et_name;
    private EditText et_tel;
    private EditText et_identity_card;
    private TextView et_card;
    private EditText et_code;
    private Button btn_code;
    /**
     * Login record restored from the fragment arguments in onCreate; it stays null when the
     * fragment was built without arguments.
     */
    TianlongLoginJsonBean bean;

    /**
     * Copied from bean in initView and sent by bind; they stay empty strings if initView fails
     * before reaching them.
     */
    private String tlVip = "";
    private String tlName = "";
    private String tlCard = "";

    Register register = (Register) getActivity();

    /**
     * The record travels as a Serializable argument under the "bean" key rather than through a
     * constructor, so it is still there when the framework re-creates the fragment.
     */
    public static TianlongRealnameBindbankFragment newInstance(TianlongLoginJsonBean tianlongLoginBean){
        TianlongRealnameBindbankFragment  payAndCharge = new TianlongRealnameBindbankFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("bean",tianlongLoginBean);
        payAndCharge.setArguments(bundle);
        return payAndCharge;
    }

    @Override
    protected void lazyLoad() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bean = (TianlongLoginJsonBean) bundle.getSerializable("bean");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tianlong_realname_bindbank, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        back = (LinearLayout) view.findViewById(R.id.back);
        complete = (TextView) view.findViewById(R.id.complete);
        et_name = (TextView) view.findViewById(R.id.et_name);
        et_tel = (EditText) view.findViewById(R.id.et_tel);
        et_identity_card = (EditText) view.findViewById(R.id.et_identity_card);
        et_card = (TextView) view.findViewById(R.id.et_card);
        et_code = (EditText) view.findViewById(R.id.et_code);
        btn_code = (Button) view.findViewById(R.id.btn_code);

        back.setOnClickListener(this);
        complete.setOnClickListener(this);
        btn_code.setOnClickListener(this);

        // Every step below depends on bean and on string lengths. Any exception, such as a null
        // bean or a short card number, is caught and discarded, so fields already set keep their
        // text and the rest stay blank.
        try {
            tlVip = bean.getVip().toString().trim();
            tlName = bean.getCardname().toString().trim();
            tlCard = bean.getCardnum();

            String name = bean.getCardname().toString().trim();
            // Drops the last character and appends an asterisk, e.g. "abcd" is shown as "abc*";
            // the field is then disabled.
            name = name.substring(0, name.length()-1);
            et_name.setText(name + "*");
            et_name.setEnabled(false);

            String num = bean.getCardnum();
            // Keeps the first 3 and last 4 characters, e.g. "6222020012345678" is shown as
            // "622****5678". A number shorter than 4 characters throws here and lands in the
            // catch. bind sends the unmasked number from bean, not this text.
            et_card.setText(num.substring(0, 3) + "****" + num.substring(num.length() - 4, num.length()));
            et_card.setEnabled(false);

            // An empty stored phone number throws in substring and is caught, so the phone field
            // is left untouched.
            if ("1".equals(bean.getTel().substring(0, 1))){
                et_tel.setText(bean.getTel());
            }else
                et_tel.setText("");
        }catch (Exception e){
            e.toString();
        }
    }
    /**
     * Runs only after check passes. Phone, ID number and code come from the screen, while the card
     * number, vip and name come from bean, so the name sent is the unmasked one, not the text in
     * et_name.
     */
    private void bind(){
        String tel = et_tel.getText().toString().trim();
        String cardNum = bean.getCardnum();
        String code = et_code.getText().toString().trim();
        String cardid = et_identity_card.getText().toString().trim();

        String url = "http://203.0.113.10:8090/RegTMSVIP.ashx";

        OkHttpUtils.get().url(url)
                .addParams("vip",tlVip)
                .addParams("cardnum",cardNum)
                .addParams("tel",tel)
                .addParams("name",tlName)
                .addParams("cardid",cardid)
                .addParams("vcode",code)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "绑定失败，请检查网络", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Line breaks are removed first so the fixed offsets below count only
                            // JSON characters.
                            String s = response.replace("\r\n", "");
                            // an empty "data" value means the server sent back an error message
                            String data = s.substring(s.indexOf("data")+7,s.length()-2);
                            // Worked case: for a reply ending in "data":[]}, indexOf("data") finds
                            // the d, +7 skips data":[ and length-2 drops ]}, so start equals end
                            // and data is "".
                            if ("".equals(data)){
                                // Takes the third colon-separated piece of the second
                                // comma-separated segment. A reply with fewer pieces throws
                                // ArrayIndexOutOfBoundsException, which the outer catch discards.
                                String msg = s.split(",")[1].split(":")[2];
                                new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }else {
                                Type groupTypeToken = new TypeToken<TianlongLoginBean>() {
                                }.getType();
                                TianlongLoginBean bean = App.getGson().fromJson(s, groupTypeToken);

                                if ("Y".equals(bean.state)) {
                                    // Only the first data entry is used. uid, mem_id, pass and
                                    // name are trimmed without null checks, so a null in any of
                                    // them throws: earlier keys stay written and navigation is
                                    // skipped. contact and address are optional.
                                    SharedPreferencesUtils.putStringValue("uid", bean.data.get(0).getUid().trim());
                                    SharedPreferencesUtils.putStringValue("mem_id", bean.data.get(0).getMem_id().trim());
                                    SharedPreferencesUtils.putStringValue("pass", bean.data.get(0).getPassword().trim());
                                    SharedPreferencesUtils.putStringValue("name", bean.data.get(0).getName().trim());

                                    if (bean.data.get(0).getContact() != null) {
                                        SharedPreferencesUtils.putStringValue("contact", bean.data.get(0).getContact().trim());
                                    }
                                    if (bean.data.get(0).getAddress() != null) {
                                        SharedPreferencesUtils.putStringValue("address", bean.data.get(0).getAddress().trim());
                                    }
                                    SharedPreferencesUtils.putBooleanValue("noLogin", true);
                                    SharedPreferencesUtils.putStringValue("ismemberstatus", "0");
                                    intent2Activity(MainActivity.class, true);
                                }
                            }
                        }catch (Exception e){
                            e.toString();
                        }
                    }
                });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                pop();
               break;

            case R.id.btn_code:

                // checkMessage always returns true, so only startWait blocks a new request.
                // startWait becomes true only once a successful reply has arrived.
                if(checkMessage() && !startWait) {
                    sendMessage();
                }
                break;

            case R.id.complete:

                if(check()){
                    bind();
                }
                break;
        }
    }

    /**
     * Tests name, phone, ID number, card and code in that order and toasts only the first failure.
     * Name and card come from the masked pre-fill, so they are empty only when initView did not
     * reach them.
     */
    private boolean check(){
        String name = et_name.getText().toString().trim();
        String tel = et_tel.getText().toString().trim();
        String identityCard = et_identity_card.getText().toString().trim();
        String card = et_card.getText().toString().trim();
        String code = et_code.getText().toString().trim();



        if ("".equals(name)) {
            Toast.makeText(getActivity(), "请输入姓名", Toast.LENGTH_LONG).show();
        } else if (!ValidUtils.ISPHONE(tel)) {
            Toast.makeText(getActivity(), "请正确输入手机号", Toast.LENGTH_LONG).show();
        } else if (!ValidUtils.ISIDENTITYCODE(identityCard)) {
            Toast.makeText(getActivity(), "身份证号不正确", Toast.LENGTH_LONG).show();
        } else if ("".equals(card)) {
            Toast.makeText(getActivity(), "银行卡卡号没填写", Toast.LENGTH_LONG).show();
        } else if ("".equals(code)) {
            Toast.makeText(getActivity(), "验证码没有填写", Toast.LENGTH_LONG).show();
        }else {
            return true;
        }
        return  false;
    }

    private boolean checkMessage(){
       return true;
    }

    /**
     * Sends the phone and ID number exactly as typed, without validation.
     */
    private void sendMessage(){
        String tel = et_tel.getText().toString().trim();
        String num = et_identity_card.getText().toString().trim();

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody body = new FormEncodingBuilder()
                .add("state", "GetPhoneVCode")
                .add("vcode_channal","1")
                .add("Mobile", tel)
                .add("member_no","")
                .add("cert_no",num)
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.20:8888/RongBaoInterface.ashx")
                .post(body)
                .build();
        // enqueue runs these callbacks on an OkHttp worker thread, so all UI work is posted
        // through runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String json = response.body().string();
                try {
                    // Success means the text before the first colon is "0000", e.g. "0000:sent"
                    // starts the countdown and "1001:busy" is ignored. A detached fragment makes
                    // getActivity() null, and the resulting exception is swallowed.
                    if (!"".equals(json) && json.contains(":") && json.split(":")[0].equals("0000")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startWait = true;
                                startCount();
                                Toast.makeText(getActivity(), "短信发送成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Created on first use and then reused. startWait stays true from a successful send until
     * onFinish.
     */
    private TimeCount timeCount;
    private boolean startWait = false;
    private void startCount(){
        if(timeCount == null) {
            timeCount = new TimeCount(120000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // currentTime is kept by TimeCount and is handed over as text for the button
                    // label.
                    updCodeTime(currentTime + "");
                }
                @Override
                public void onFinish() {
                    startWait = false;
                    updCodeTime("重新发送");
                }
            };
            timeCount.start();
        }else{
            timeCount.start();
        }
    }

    /**
     * The resend label acts as a sentinel. That exact text re-enables the button and is shown as
     * is; any other value disables the button and is wrapped into a countdown label.
     */
    public void updCodeTime(String timeCode) {
        if (timeCode.equals("重新发送")){
            btn_code.setEnabled(true);
            btn_code.setText(timeCode);
        }else {
            btn_code.setEnabled(false);
            btn_code.setText("还有"+timeCode+"秒");
        }

    }
}
