/*
 * Drives a two-page bank-card binding form inside the BindBank screen, building each page's views
 * in instantiateItem and wiring its buttons in initDate. Page 0 sends its bind request as a GET
 * with query parameters to one server; page 1 posts a form with extra card fields (security code,
 * validity) to another endpoint. Both pages share one SMS-code flow: sendMessage asks for a code,
 * and on success startCount runs a two-minute countdown shown on that page's button. position1 and
 * startWait tie these steps together. After a successful bind, getIsPaymentPsw decides whether to
 * close the screen or send the user to Setting.
 */
package com.syletia.jhbfh.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.AppManager;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.BindBank;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.bean.UserTyprBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;
import com.syletia.jhbfh.utils.ValidUtils;
import com.syletia.jhbfh.weight.datepick.DatePickerFragment;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * ViewPager adapter whose pages are inflated form layouts rather than fragments; the adapter
 * itself keeps references to every input on both pages, so their values survive only as long as
 * the inflated views do.
 */
public class BindBankAdapter extends PagerAdapter {
    /**
     * Listener registered through bindResult; it is only stored here.
     */
    BindBankAdapterResult result;
    /* 标题 */
    private String[] mTab;
    /* 上下文 */
    private BindBank bindBank;
    /**
     * Inputs of page 0; assigned in instantiateItem when position 0 is built and read by
     * checkMessage, check and bindCard.
     */
    private EditText et_tel;
    private EditText et_identity_card;
    private EditText et_code;
    private EditText et_card;
    private EditText et_tel2;
    /**
     * Inputs of page 1; assigned when position 1 is built and read by checkMessage2, check2,
     * bindCard2 and the shared sendMessage.
     */
    private EditText et_identity_card2;
    private EditText et_code2;
    private EditText et_card2;
    private EditText et_card_four;
    private EditText et_card_m;
    private Button btn_code;
    private Button btn_code2;
    DatePickerFragment datePicker = new DatePickerFragment();
    /**
     * Submit button of whichever page was inflated most recently; each instantiateItem call
     * overwrites it just before initDate attaches a listener, so each page's own button still gets
     * its own listener.
     */
    private TextView complete;
    private TextView et_name;
    private TextView et_name2;
    /**
     * Which page last requested an SMS code (0 or 1); sendMessage reads it to pick the phone and
     * ID fields, and updCodeTime reads it to pick the button to update.
     */
    private int position1 = 0;
    /**
     * Built lazily on the first successful SMS send and reused afterwards, so later sends restart
     * the same countdown.
     */
    private TimeCount timeCount;// 时间类

    /**
     * Source for prefilling name and ID number; only element 0 is read, and an empty list leaves
     * both fields blank.
     */
    private ArrayList<UserTyprBean> userTyprBean;


    /**
     * Set to true only after the server accepts an SMS request and back to false when the
     * countdown finishes; while true, taps on either code button are ignored, so both pages share
     * one wait period.
     */
    private boolean startWait = false;

    /**
     * Keeps the tab titles, the hosting activity (used as context for toasts, dialogs and thread
     * switching) and the user data list as given.
     */
    public BindBankAdapter(String[] strings, BindBank bindBank,  ArrayList<UserTyprBean> userTyprBean) {
        mTab = strings;
        this.bindBank = bindBank;
        this.userTyprBean = userTyprBean;

    }

    /**
     * Stores the callback; replaces any earlier one.
     */
    public void bindResult(BindBankAdapterResult result) {
        this.result = result;
    }

    /**
     * 回调 刷新界面 关闭等待框
     */
    public interface BindBankAdapterResult {
        /**
         * Single hook for the host to refresh and dismiss its waiting state.
         */
        void isShow();
    }

    @Override
    public int getCount() {
        // One page per title, but only positions 0 and 1 get real layouts; any further title
        // yields an empty placeholder page.
        return mTab.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the View itself, which instantiateItem returns.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    /**
     * 设置ViewPager 标题
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come straight from the array passed to the constructor, indexed by page position.
        return mTab[position];
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    /**
     * Builds the page for a position, caches its inputs in fields, prefills it, wires it through
     * initDate, and returns the view as the page key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = null;
        LayoutInflater inflate = LayoutInflater.from(container.getContext());
        // Page 0 is the short form: name, phone, ID number, SMS code and card number.
        if (position == 0) {
            itemView = inflate.inflate(R.layout.fragment_bindbank, container, false);
            et_name = (TextView) itemView.findViewById(R.id.et_name);
            et_tel = (EditText) itemView.findViewById(R.id.et_tel);
            et_identity_card = (EditText) itemView.findViewById(R.id.et_identity_card);
            et_code = (EditText) itemView.findViewById(R.id.et_code);
            et_card = (EditText) itemView.findViewById(R.id.et_card);
            btn_code = (Button) itemView.findViewById(R.id.btn_code);
            complete = (TextView) itemView.findViewById(R.id.complete);

            // When user data exists, name and ID come from its first element; otherwise both are
            // set empty.
            if (userTyprBean.size() > 0) {
                et_name.setText(userTyprBean.get(0).name);
                et_identity_card.setText(userTyprBean.get(0).cardnum);
            } else {
                et_name.setText("");
                et_identity_card.setText("");
            }
            // Must follow the findViewById calls above, since initDate dereferences the fields
            // just assigned.
            initDate(0);
        } else if (position == 1) {
            // Page 1 adds the card security code and validity inputs to the same fields as page 0.
            itemView = inflate.inflate(R.layout.fragmet_bindbank_info, container, false);
            et_name2 = (TextView) itemView.findViewById(R.id.et_name2);
            et_tel2 = (EditText) itemView.findViewById(R.id.et_tel2);
            et_identity_card2 = (EditText) itemView.findViewById(R.id.et_identity_card2);
            et_code2 = (EditText) itemView.findViewById(R.id.et_code2);
            et_card2 = (EditText) itemView.findViewById(R.id.et_card2);
            et_card_four = (EditText) itemView.findViewById(R.id.et_card_four);
            et_card_m = (EditText) itemView.findViewById(R.id.et_card_m);
            btn_code2 = (Button) itemView.findViewById(R.id.btn_code2);
            complete = (TextView) itemView.findViewById(R.id.complete);


            // Same prefill rule as page 0, applied to this page's own name and ID inputs.
            if (userTyprBean.size() > 0) {
                et_name2.setText(userTyprBean.get(0).name);
                et_identity_card2.setText(userTyprBean.get(0).cardnum);
            } else {
                et_name2.setText("");
                et_identity_card2.setText("");

            }

            initDate(1);
        } else {
            // Positions beyond 1 get a blank View so the pager still has something to add.
            itemView = new View(container.getContext());
        }
        // The page must be attached to the container before it is returned, or the pager would
        // show nothing for it.
        container.addView(itemView);


        return itemView;
    }

    /**
     * 初始化前置控件
     */
    private void initDate(final int num) {
        // num selects the page being wired; it is captured by the listeners below, so each page's
        // submit button later calls its own validation and bind method.
        if (num == 0) {
            et_tel.setText(SharedPreferencesUtils.getStringValue("mem_id"));
            // The phone field is prefilled from the stored "mem_id" value before the click handler
            // is set.
            btn_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation runs first and shows its own toast on failure; startWait then
                    // blocks a second request while a countdown is running.
                    if (checkMessage() && !startWait) {
                        // Recorded before sendMessage, which reads position1 to choose this page's
                        // fields.
                        position1 = 0;
                        sendMessage();
                    }
                }


            });
        }
        if (num == 1) {
            et_tel2.setText(SharedPreferencesUtils.getStringValue("mem_id"));
            btn_code2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page 1 validates only phone and ID before requesting a code, unlike page 0,
                    // which also requires the card number.
                    if (checkMessage2() && !startWait) {
                        position1 = 1;
                        sendMessage();
                    }

                }
            });

        }
        // Attached to the complete field as it stands right now, which is the button of the page
        // being wired.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one branch fires, because num is fixed per page; a passing check leads
                // straight to the network bind call.
                if (num == 0) {
                    if (check()) {
                        bindCard();
                    }
                }
                if (num == 1) {
                    if (check2()) {
                        bindCard2();
                    }
                }
            }
        });


    }


    /**
     * 验证短信验证码填写内容
     */
    private boolean checkMessage() {
        // Pre-check for requesting an SMS code on page 0; returns at the first failing rule after
        // showing a toast.
        String tel = et_tel.getText().toString();
        String num = et_identity_card.getText().toString();
        String card = et_card.getText().toString().trim();
        // Phone validity is decided by ValidUtils.ISPHONE; the ID number here is only
        // length-checked (exactly 18 characters), so "12345" fails but any 18 characters pass.
        if (!ValidUtils.ISPHONE(tel)) {
            Toast.makeText(bindBank, "电话号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(num) || num.length() != 18) {
            Toast.makeText(bindBank, "身份证号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(card)) {
            Toast.makeText(bindBank, "银行卡卡号没填写", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 验证短信验证码填写内容
     */
    private boolean checkMessage2() {
        // Same phone and ID length rules as checkMessage, without the card-number requirement.
        String tel = et_tel2.getText().toString();
        String num = et_identity_card2.getText().toString();
        if (!ValidUtils.ISPHONE(tel)) {
            Toast.makeText(bindBank, "电话号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(num) || num.length() != 18) {
            Toast.makeText(bindBank, "身份证号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 验证填写内容
     */
    private boolean check() {
        // Full check before binding on page 0; every value is trimmed, so input made only of
        // spaces counts as empty.
        String tel = et_tel.getText().toString().trim();
        String num = et_identity_card.getText().toString().trim();
        String name = et_name.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        String card = et_card.getText().toString().trim();
        if (!ValidUtils.ISPHONE(tel)) {
            Toast.makeText(bindBank, "电话号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        // Unlike the SMS pre-check, the ID number here goes through ValidUtils.ISIDENTITYCODE
        // rather than a plain 18-character length test.
        if (!ValidUtils.ISIDENTITYCODE(num)) {
            Toast.makeText(bindBank, "身份证号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(name)) {
            Toast.makeText(bindBank, "姓名没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(code)) {
            Toast.makeText(bindBank, "验证码没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(card)) {
            Toast.makeText(bindBank, "银行卡卡号没填写", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 验证填写内容
     */
    private boolean check2() {
        // Full check before binding on page 1; the order of the tests decides which toast appears
        // when several fields are missing.
        String tel = et_tel2.getText().toString().trim();
        String num = et_identity_card2.getText().toString().trim();
        String name = et_name2.getText().toString().trim();
        String code = et_code2.getText().toString().trim();
        String code2 = et_card_four.getText().toString().trim();
        String date = et_card_m.getText().toString().trim();
        String card = et_card2.getText().toString().trim();
        if (!ValidUtils.ISPHONE(tel)) {
            Toast.makeText(bindBank, "电话号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        // Page 1 keeps the 18-character length rule even at submit time.
        if ("".equals(num) || num.length() != 18) {
            Toast.makeText(bindBank, "身份证号不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(name)) {
            Toast.makeText(bindBank, "姓名没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(code)) {
            Toast.makeText(bindBank, "验证码没有填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(code2)) {
            Toast.makeText(bindBank, "安全码没填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(date)) {
            Toast.makeText(bindBank, "银行卡有效期没填写", Toast.LENGTH_LONG).show();
            return false;
        }
        if ("".equals(card)) {
            Toast.makeText(bindBank, "银行卡卡号没填写", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * 访问网络 获取验证码
     */
    private void sendMessage() {
        // The waiting indicator is turned on before the request; each callback path below turns it
        // off again.
        bindBank.isShow(true);
        // position1 picks the page, e.g. 1 reads et_tel2 and et_identity_card2, so the same
        // request serves both forms.
        String tel = (position1 == 0 ? et_tel : et_tel2).getText().toString().trim();
        String num = (position1 == 0 ? et_identity_card : et_identity_card2).getText().toString().trim();
        // The member number sent to the server is the stored "rbnum" value, not anything typed
        // into the form.
        String rbNum = SharedPreferencesUtils.getStringValue("rbnum");
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Form-encoded POST; the "state" field names the server operation, here the phone code
        // request.
        RequestBody formBody = new FormEncodingBuilder()   // 创建表单请求体
                .add("state", "GetPhoneVCode")
                .add("vcode_channal", "4")
                .add("Mobile", tel)
                .add("member_no", rbNum)
                .add("cert_no", num)
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.10:8888/RongBaoInterface.ashx")
                .post(formBody)
                .build();
        // enqueue runs the call asynchronously, and OkHttp invokes these callbacks off the main
        // thread, which is why UI work is posted through runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure only the waiting indicator is cleared; no message is shown.
                bindBank.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindBank.isShow(false);

                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can only be read once, so it is taken as a string before any parsing.
                String json = response.body().string();
                try {
                    bindBank.isShow(false);
                    // An empty body or one without a colon is dropped without feedback.
                    if ("".equals(json))
                        return;
                    if (!json.contains(":"))
                        return;
                    // The reply is parsed as "code:message"; for example "0000:ok" splits into
                    // "0000" and "ok", and "0000" counts as success.
                    final String[] result = json.split(":");
                    if (result[0].equals("0000")) {
                        bindBank.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The wait flag and countdown start only after the server confirms
                                // the send, so a failed request does not lock the button.
                                startWait = true;
                                startCount();
                                Toast.makeText(bindBank, "短信发送成功", Toast.LENGTH_LONG).show();

                            }
                        });

                    } else {
                        // Any other code shows the text after the first colon in a dialog.
                        bindBank.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(bindBank)
                                        .setMessage(result[1])
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    }

                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * 绑定银行卡
     */
    private void bindCard() {
        // Page 0 binding uses a different endpoint and the OkHttpUtils GET builder, with all
        // fields sent as query parameters.
        this.bindBank.isShow(true);
        String url = "http://203.0.113.20:8090/RBCommon.ashx";
        String uid = SharedPreferencesUtils.getStringValue("uid");
        String Name = et_name.getText().toString().trim();
        String cardNum = et_identity_card.getText().toString().trim();
        String tel = et_tel.getText().toString().trim();
        String bankNum = et_card.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        // The stored "uid" identifies the user; the other parameters are the trimmed form values
        // already accepted by check().
        OkHttpUtils.get().url(url)
                .addParams("state", "090")
                .addParams("uid", uid)
                .addParams("name", Name)
                .addParams("cardnum", cardNum)
                .addParams("tel", tel)
                .addParams("banknum", bankNum)
                .addParams("vcode", code)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                bindBank.isShow(false);
                e.toString();
            }

            @Override
            public void onResponse(String response, int id) {
                bindBank.isShow(false);
                // A reply of exactly "[]" ends handling with the indicator already off.
                if ("[]".equals(response))
                    return;
                // Same "code:message" format as the SMS reply; a reply with no colon yields a
                // single element and falls into the failure dialog.
                final String[] result = response.split(":");
                if ("0000".equals(result[0])) {
                    // Marks locally that a card is bound before showing the confirmation dialog.
                    SharedPreferencesUtils.putBooleanValue("isBank", true);

                    bindBank.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(bindBank)
                                    .setMessage("已绑定银行卡，点击确定返回")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming the success dialog triggers the
                                            // payment-password lookup, which decides where the
                                            // user goes next.
                                            try {
                                                getIsPaymentPsw();
                                            } catch (Exception e) {

                                            }
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    bindBank.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When there is no message part, the whole raw reply is shown instead,
                            // e.g. "error" with no colon is displayed as "error".
                            new AlertDialog.Builder(bindBank)
                                    .setMessage(result.length > 1 ? result[1] : response)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 绑定银行卡
     */
    private void bindCard2() {
        // Page 1 binding posts to the same endpoint as sendMessage, adding the card number, SMS
        // code, security code and validity.
        bindBank.isShow(true);
        String tel = et_tel2.getText().toString().trim();
        String num = et_identity_card2.getText().toString().trim();
        String name = et_name2.getText().toString().trim();
        String code = et_code2.getText().toString().trim();
        String card = et_card2.getText().toString().trim();
        String code2 = et_card_four.getText().toString().trim();
        String date = et_card_m.getText().toString().trim();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Field values are re-read and trimmed here, after check2 has accepted them.
        RequestBody formBody = new FormEncodingBuilder()   // 创建表单请求体
                .add("state", "Pmember_BindCard")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("name", name)
                .add("cert_no", num)
                .add("mobile", tel)
                .add("card_no", card)
                .add("phone_vcode", code)
                .add("safety_code", code2)
                .add("validity", date)
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.10:8888/RongBaoInterface.ashx")
                .post(formBody)
                .build();
        // Callback handling mirrors sendMessage: network failure only clears the indicator, and
        // the body is split on colons.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                bindBank.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindBank.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Read before the try block, so an IOException from reading the body leaves this
                // method rather than reaching the catch below.
                String json = response.body().string();
                try {
                    bindBank.isShow(false);
                    if ("".equals(json))
                        return;
                    if (!json.contains(":"))
                        return;
                    final String[] result = json.split(":");
                    if (result[0].equals("0000")) {
                        // On "0000" the same local flag is set and the same follow-up dialog leads
                        // to getIsPaymentPsw as on page 0.
                        SharedPreferencesUtils.putBooleanValue("isBank", true);
                        bindBank.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(bindBank)
                                        .setMessage("已绑定银行卡，点击确定返回")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    getIsPaymentPsw();
                                                } catch (Exception e) {

                                                }
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        bindBank.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(bindBank)
                                        .setMessage(result[1])
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    }

                } catch (Exception e) {

                }

            }
        });
    }


    /**
     * 开始计时
     */
    private void startCount() {
        // The countdown object is created once with a total of 120000 ms (two minutes) and
        // restarted on each later successful send.
        if (timeCount == null) {
            // Callbacks update the button of whichever page position1 names at tick time.
            timeCount = new TimeCount(120000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);

                    // currentTime comes from TimeCount and is shown as the remaining seconds, e.g.
                    // 45 becomes a disabled button labelled with 45 seconds remaining.
                    updCodeTime(currentTime + "");
                }

                @Override
                public void onFinish() {// 计时完毕时触发
                    // Clearing startWait here re-enables code requests from both pages.
                    startWait = false;
                    updCodeTime("重新发送");
                }
            };
            timeCount.start();
        } else {
            // A restart reuses the existing callbacks, so the label and flag logic stays the same.
            timeCount.start();
        }
    }

    /**
     * 更新获取验证码的按钮 剩余时间显示
     */
    public void updCodeTime(String timeCode) {
        // position1 selects page 0 or page 1's button; the resend label re-enables it, and any
        // other value disables it and shows the count.
        if (position1 == 0) {
            // The resend label is the value onFinish passes, so an exact match marks the end of
            // the countdown.
            if (timeCode.equals("重新发送")) {

                btn_code.setEnabled(true);
                btn_code.setText(timeCode);
            } else {
                btn_code.setEnabled(false);
                btn_code.setText("还有" + timeCode + "秒");
            }
        } else {
            if (timeCode.equals("重新发送")) {

                btn_code2.setEnabled(true);
                btn_code2.setText(timeCode);
            } else {
                btn_code2.setEnabled(false);
                btn_code2.setText("还有" + timeCode + "秒");
            }
        }
    }

    /**
     * 获取是否设置支付密码
     */
    private void getIsPaymentPsw() {
        // Asks the server whether the member named by the stored "rbnum" has a payment password,
        // with an empty cust_mem_id field.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormEncodingBuilder()   // 创建表单请求体
                .add("state", "Pmember_CheckIsSetPWD")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("cust_mem_id", "")
                .build();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url("http://203.0.113.10:8888/RongBaoInterface.ashx")
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                bindBank.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindBank.isShow(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                bindBank.isShow(false);
                // Only the exact body "True" counts as a password being set; in that case the
                // binding screen simply closes.
                if ("True".equals(json)) {
                    bindBank.finish();


                } else {
                    // Any other body, including an empty one, prompts the user to set a payment
                    // password.
                    bindBank.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(bindBank)
                                    .setMessage("请设置支付密码")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            // Opens Setting with extra "num" set to 3, then closes
                                            // the binding screen through AppManager so that
                                            // returning does not land on the finished form.
                                            Intent intent = new Intent(bindBank, Setting.class);
                                            intent.putExtra("num", 3);
                                            bindBank.startActivity(intent);
                                            AppManager.getAppManager().finishActivity(bindBank);
                                            dialog.cancel();
                                        }
                                    }).show();

                        }
                    });

                }

            }
        });
    }

}
