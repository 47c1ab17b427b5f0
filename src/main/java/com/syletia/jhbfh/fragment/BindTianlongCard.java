/*
 * Lets a user link a member card to their account in two steps. A click on the code button looks
 * up the entered member number on a server and keeps the card's bank number, holder name and
 * phone. It then generates a six-digit code locally and sends it by SMS on a worker thread, whose
 * reply returns to the fragment through myHandler. While startWait is true, a countdown keeps new
 * code requests blocked. The complete button checks the typed code and member number against the
 * values kept from that lookup, sends the binding request, and pops the fragment on success.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.bean.TianlongCardBean;
import com.syletia.jhbfh.utils.Send;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.SecureRandom;

import okhttp3.Call;

public class BindTianlongCard extends BaseFragment {

    private Button complete;
    private EditText et_name;
    private EditText et_code;
    private Button btn_code;
    private TimeCount timeCount;
    /**
     * True only between the gateway accepting an SMS and the countdown finishing or the send
     * failing; while it is true, both the click handler and sendValidCode ignore new code
     * requests.
     */
    private boolean startWait = false;
    /**
     * Sequence number printed in each SMS; it is incremented before every send, so the first
     * message carries 11.
     */
    private int status_code = 10;
    /**
     * Code most recently generated by sendValidCode; check() compares the typed code with it.
     */
    private String currentvalidCode;
    /**
     * Phone the last code went to; it stays empty until a lookup finds a usable number, and
     * check() rejects an empty value.
     */
    private String phone = "";
    /**
     * Member number the current code was sent for, so editing et_name after requesting a code
     * makes check() fail.
     */
    private String codeVip;
    /**
     * Bank number and holder name from the last lookup, passed on unchanged to the binding
     * request.
     */
    private String bankNum;
    private String bankUserName;

    public static BindTianlongCard newInstance() {
        return new BindTianlongCard();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bindtianlongcard, container, false);
        et_name = (EditText) view.findViewById(R.id.et_name);
        et_code = (EditText) view.findViewById(R.id.et_code);
        btn_code = (Button) view.findViewById(R.id.btn_code);
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkMessage() && !startWait) {
                    String vip = et_name.getText().toString();
                    getVipInfo(vip);

                }
            }
        });
        complete = (Button) view.findViewById(R.id.complete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    String name = et_name.getText().toString();
                    bindTianlongCard(name);
                }
            }
        });
        return view;
    }

    /**
     * Returns true only when a member number is entered, the typed code and member number both
     * match those recorded when the code was sent, and a phone was found; otherwise it shows one
     * message and returns false.
     */
    private boolean check() {
        boolean b = false;
        String name = et_name.getText().toString();
        String vaild = et_code.getText().toString();
        if ("".equals(name)) {
            Toast.makeText(getActivity(), "会员号没有输入", Toast.LENGTH_LONG).show();
        } else if (!vaild.equals(currentvalidCode) || !name.equals(codeVip)) {
            Toast.makeText(getActivity(), "验证码不正确", Toast.LENGTH_LONG).show();

        } else if ("".equals(phone)) {
            Toast.makeText(getActivity(), "您绑定的星河卡的电话有误，请联系星河客服", Toast.LENGTH_LONG).show();

        } else {
            b = true;
        }
        return b;
    }

    /**
     * Sends the member number with the card number, phone and holder name kept by getVipInfo, plus
     * the uid stored in preferences.
     */
    private void bindTianlongCard(String name) {
        String url = "http://203.0.113.10:8090/BindTMSVIP.ashx";
        OkHttpUtils.get().url(url)
                .addParams("vip", name)
                .addParams("cardnum", bankNum)
                .addParams("tel", phone)
                .addParams("name", bankUserName)
                .addParams("uid", SharedPreferencesUtils.getStringValue("uid"))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "绑定失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                if (getActivity() == null) return;
                // The reply is read as colon-separated fields after line breaks are removed, e.g.
                // "0000:ok" gives ["0000", "ok"], and a first field of 0000 counts as success.
                String[] result = response.replace("\r\n", "").split(":");
                if ("0000".equals(result[0])) {
                    Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
                    pop();
                } else {
                    // On failure the second field is shown as the message, or the whole reply when
                    // it has no colon.
                    Toast.makeText(getActivity(), result.length > 1 ? result[1] : response, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void getVipInfo(String vip) {
        String url = "http://203.0.113.10:8090/GetVIPInfo.ashx";
        OkHttpUtils.get().url(url)
                .addParams("vip", vip)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "会员信息获取失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Stops once the fragment is detached, since the toasts and dialog below need an
                // activity.
                if (getActivity() == null) return;
                String json = response.toString();
                try {
                    // A body of the literal text null means the member number was not found.
                    if (!"null".equals(json)) {
                        Type groupTypeToken = new TypeToken<TianlongCardBean>() {
                        }.getType();
                        TianlongCardBean card = App.getGson().fromJson(json, groupTypeToken);
                        bankNum = card.Bank;
                        bankUserName = card.Name;

                        // Tel2 is preferred over Tel, and a number must be longer than eight
                        // characters to be used, which also keeps the masking substrings in
                        // startCount within range.
                        if (card.Tel2 != null && card.Tel2.length() > 8) {
                            sendValidCode(card.Tel2);
                            phone = card.Tel2;
                            codeVip = vip;
                        } else if (card.Tel != null && card.Tel.length() > 8) {
                            sendValidCode(card.Tel);
                            phone = card.Tel;
                            codeVip = vip;
                        } else {
                            Toast.makeText(getActivity(), "您绑定的星河卡的电话有误，请联系星河客服", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "您的会员号有误,请重新输入", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "会员信息获取失败", Toast.LENGTH_LONG).show();
                }

            }
        });

    }


    public void sendValidCode(String phone) {
        if (!startWait) {
            status_code += 1;
            // nextDouble lies in [0, 1), so the factor runs from 1 up to below 10 and the result
            // is a six-digit number from 100000 to 999999; e.g. 0.5 gives 5.5 * 100000 = 550000.
            currentvalidCode = "" + (int) ((new SecureRandom().nextDouble() * 9 + 1) * 100000);
            try {
                // The confirmation dialog and countdown start here, before the gateway has
                // answered.
                startCount(phone);
                // The message is URL-encoded as UTF-8 because it is placed into a form-encoded
                // body.
                String smsText = URLEncoder.encode("验证码为：【" + currentvalidCode + "】您正在使用示例贷的绑定星河卡功能，请将此验证码输入。如非本人操作，请勿泄漏(序号：" + status_code + ")【示例贷】", "utf-8");
                final String data = "sname=YOUR_SMS_ACCOUNT&spwd=YOUR_SMS_PASSWORD&scorpid=&sprdid=YOUR_PRODUCT_ID&sdst=" + phone + "&smsg=" + smsText;

                // The network call runs off the main thread; its reply is handed to myHandler as
                // message 1 so the UI is only touched from the handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = Send.SMS(data, "http://cf.51welink.com/submitdata/service.asmx/g_Submit");
                        Message message = new Message();
                        message.what = 1;
                        Bundle b = new Bundle();
                        b.putString("result", result);
                        message.setData(b);
                        myHandler.sendMessage(message);
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the looper of the thread that constructs the fragment; message 1 carries the raw
     * gateway reply under the key result.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    String result = msg.getData().getString("result");
                    if (result != null && result.contains("State")) {
                        // a <State> of 0 in the gateway reply means the SMS was accepted
                        int startnum = result.indexOf("<State>");
                        // Skips the seven characters of <State> and reads the next two, so
                        // "<State>0</State>" gives "0<"; only a state of exactly 0 counts as
                        // accepted, while for example 10 or -1 do not.
                        String res = result.substring(startnum + 7, startnum + 9);
                        if ("0<".equals(res)) {
                            onWsSuccessBack("OK");
                        } else {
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

    /**
     * Only requires a non-empty member number before a lookup.
     */
    private boolean checkMessage() {
        boolean b = true;
        String tel = et_name.getText().toString();
        if ("".equals(tel)) {
            Toast.makeText(getActivity(), "会员号没有输入", Toast.LENGTH_LONG).show();
            b = false;
        }
        return b;
    }

    private void startCount(String phone) {
        // Shows only the first three and last four digits, e.g. 12345678901 becomes 123****8901.
        String end_phone = phone.substring(phone.length() - 4, phone.length());
        String str_phone = phone.substring(0, 3);
        new AlertDialog.Builder(getActivity())
                .setMessage("已经发到您尾号为" + str_phone + "****" + end_phone + "的手机中")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        // The same TimeCount is reused for later sends; its onTick shows the remaining seconds and
        // onFinish allows requests again.
        if (timeCount == null) {
            // 120000 ms is a two-minute wait before another code can be requested.
            timeCount = new TimeCount(120000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    updCodeTime("" + currentTime);
                }

                @Override
                public void onFinish() {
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
     * The text 重新发送 acts as a sentinel that re-enables the button; any other value is shown as
     * remaining seconds with the button disabled.
     */
    public void updCodeTime(String timeCode) {
        if (timeCode.equals("重新发送")) {
            btn_code.setEnabled(true);
            btn_code.setText(timeCode);
        } else {
            btn_code.setEnabled(false);
            btn_code.setText("还有" + timeCode + "秒");
        }

    }


    public void onWsSuccessBack(String result) {
        if (result != null && result.equals("OK")) {
            // Setting startWait only after the gateway accepts means a rejected send leaves the
            // button usable for another try.
            startWait = true;
            Toast.makeText(this.getActivity(), "验证码正在发送请注意查收!", Toast.LENGTH_LONG).show();
        } else if (result != null && result.equals("No")) {
        }
    }

    /**
     * Called when the gateway reply holds a state other than 0; it always clears startWait.
     */
    public void onWsFailBack() {
        Toast.makeText(this.getActivity(), "验证码发送失败!", Toast.LENGTH_LONG).show();
        if (timeCount != null && startWait) {
            timeCount.cancel();   //取消
        }
        startWait = false;
    }

    @Override
    protected void lazyLoad() {

    }
}
