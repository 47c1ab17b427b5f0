/*
 * Hosts a web shipping form in a WebView and relays its submissions to the server. initDate runs
 * on creation and on each refresh; it configures the WebView, loads FAHUO_URL and registers a
 * JavaScript bridge named fh together with progress and navigation clients. The page calls
 * onCommit to submit form values, which commitOrderTwo posts as an order request before reporting
 * the outcome in a dialog. The page calls getUid to receive the stored uid through its own setUid
 * function. Both bridge calls act only while isFahuoPage finds the WebView on the origin of
 * FAHUO_URL, and onBack lets the host activity step back through the WebView history.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.weight.datepick.MainDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

public class MainFahuo extends BaseFragment {

    /**
     * This is the page loaded into the WebView, and also the origin that isFahuoPage compares the
     * current page against.
     */
    private static final String FAHUO_URL = "http://web.example:8999/wldownload/index.html";

    private WebSettings webSettings;
    private WebView webView;
    String url = FAHUO_URL;
    private TextView tv_name;
    private MainDialog alertDialog;
    /**
     * Refreshed from preferences on every initDate and sent to the page when it calls getUid.
     */
    private String uid = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_webfahuo, container, false);

        tv_name = (TextView) view.findViewById(R.id.tv_name);
        webView = (WebView) view.findViewById(R.id.webview);
        tv_name.setText("发货");
        tv_name.setFocusable(true);
        tv_name.requestFocus();
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", SharedPreferencesUtils.getStringValue("ideaUrl"));
                MainFahuo.this.intent2ActivityWithValue(MoneySystemActivity.class, intent, false);
            }
        });
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDate();
            }
        });
        showDialog();
        initDate();
        return view;
    }


    /**
     * Runs again on each refresh, so the settings, the bridge object and both clients are set anew
     * and the page reloads every time. The loading dialog opened here is closed by
     * onProgressChanged once progress reaches 100.
     */
    private void initDate() {
        isShow(true);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口
        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        uid = SharedPreferencesUtils.getStringValue("uid");

        webView.loadUrl(FAHUO_URL);
        webView.addJavascriptInterface(new Object() {

            // Bridge methods are invoked on a WebView background thread, so the submission is
            // moved to the UI thread before it touches the WebView or the dialog. The argument
            // order name, tel, money, addr, wlname, num must match what the page passes and what
            // commitOrderTwo expects.
            @JavascriptInterface
            public void onCommit(final String name, final String tel, final String money, final String addr, final String wlname, final String num) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The origin check runs on the UI thread because it reads webView.getUrl;
                        // a submission that arrives after navigation to another origin is dropped.
                        if (isFahuoPage()) {
                            commitOrderTwo(name, tel, money, addr, wlname, num);
                        }
                    }
                });
            }

            @JavascriptInterface
            public void commitOrderTest(final String oldcode, final String city, final String collectionPrice, final String status) {

            }

            @JavascriptInterface
            public void getUid() {

                // post moves the call to the UI thread. With a stored uid of 123, the page
                // receives javascript:setUid('123'), with the value placed inside single quotes as
                // it is.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFahuoPage()) {
                            webView.loadUrl("javascript:setUid('" + uid + "')");
                        }
                    }
                });
            }
        }, "fh");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {  // 载入进度改变而触发

                // Hides the loading indicator when a load reports 100 percent; lower values leave
                // it showing.
                if (newProgress == 100) {
                    isShow(false);
                }
                super.onProgressChanged(view, newProgress);
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is loaded back into this same WebView and reported
                // as handled, so navigation stays inside this view. Because of this, the bridge
                // methods recheck the origin before acting.
                view.loadUrl(url);
                return true;
            }
        });


    }

    // 调用后台提交接口
    public void commitOrderTwo(final String name, final String tel, final String money, final String addr, final String wlname,
                               final String num) {
        // Shows the loading indicator and builds the order request from the form values plus the
        // stored uid and a fixed status of 1.
        isShow(true);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
        map.put("wlname", wlname);
        map.put("num", num);
        map.put("addr", addr);
        map.put("money", money);
        map.put("status", "1");
        map.put("name", name);
        map.put("tel", tel);
        InternetBean bean = new InternetBean("addordernewwebphonerb", map);
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8080/app/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShow(false);
                            }
                        });
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        final String finalResponse = response.replace("\r\n", "");
                        try {
                            // The indicator is hidden before parsing, so it is dismissed whether
                            // or not the reply can be read.
                            isShow(false);
                            String resultString = null;
                            Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                            }.getType();
                            ArrayList<ResultState> resultStatesList = App.getGson().fromJson(finalResponse, groupTypeToken);
                            // Only the first ResultState is read. An empty list or an unparsable
                            // body throws and lands in the catch below, which shows the failure
                            // toast instead of a dialog.
                            String result = resultStatesList.get(0).result;
                            // Maps the server's result codes ok, INSERTNULL, nocode and maxcode to
                            // the success or failure message shown in the dialog.
                            if (result != null && "ok".equals(result)) {
                                resultString = "订单提交成功";
                            } else if ("INSERTNULL".equals(result)) {
                                resultString = "订单插入失败，请联系客服处理该问题";
                            } else if ("nocode".equals(result)) {
                                resultString = "订单号不正确，请联系客服处理该问题";
                            } else if ("maxcode".equals(result)) {
                                resultString = "订单号超过最大值，请联系客服处理该问题";
                            }

                            new AlertDialog.Builder(getActivity()).setMessage(resultString)
                                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming the dialog reloads the form page from
                                            // url, closes the dialog and then steps the WebView
                                            // history back one entry.
                                            webView.loadUrl(url);
                                            dialog.cancel();
                                            webView.goBack();
                                        }
                                    }).create()

                                    .show();
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "订单提交失败，请联系客服处理该问题", Toast.LENGTH_SHORT).show();
                        }

                    }
                });


    }

    /**
     * Compares only the scheme, host and port of the current page with FAHUO_URL and ignores path
     * and query. A page on the same host and port 8999 passes under any path, while a https page
     * or one on another host fails. A URL with no explicit port gets -1 from getPort and fails
     * against 8999, and a WebView with no page yet returns false.
     */
    private boolean isFahuoPage() {
        String current = webView.getUrl();
        if (current == null) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri base = Uri.parse(FAHUO_URL);
        // String.valueOf turns a null scheme or host of the current page into the text null, so
        // equalsIgnoreCase is never handed a null and returns false instead.
        return base.getScheme().equalsIgnoreCase(String.valueOf(page.getScheme()))
                && base.getHost().equalsIgnoreCase(String.valueOf(page.getHost()))
                && base.getPort() == page.getPort();
    }

    /**
     * Any failure to build the dialog is swallowed, leaving alertDialog null so that isShow does
     * nothing.
     */
    private void showDialog() {
        try {
            alertDialog = new MainDialog(getActivity(), false);
        } catch (Exception e) {
        }
    }

    private void isShow(boolean isShow) {
        if (alertDialog != null) {
            if (isShow) {
                alertDialog.show();
            } else {
                alertDialog.cancel();
            }
        }
    }

    /**
     * Loading happens in onCreateView and on refresh, so nothing is deferred here.
     */
    @Override
    protected void lazyLoad() {

    }

    /**
     * Returns true after stepping the WebView back one page, so the caller can treat the back
     * press as consumed. Returns false when there is no history, leaving the caller to handle it.
     */
    public boolean onBack() {
        boolean is = false;
        if (webView.canGoBack()) {
            is = true;
            webView.goBack();
        }
        return is;
    }


}
