/*
 * Shows the order-shipping web page in a WebView and lets that page call native code through a
 * JavaScript bridge named "fh": getUid pushes the stored uid into the page, and onCommit posts the
 * order as JSON to the server and shows the outcome in a dialog. Bridge methods run off the UI
 * thread, so each one posts to the WebView and acts only while the loaded page has the same
 * scheme, host and port as url. The host activity's isShow toggles a loading indicator: on while
 * the page loads or an order is being sent, off at 100% progress or when the server replies.
 */
package com.syletia.jhbfh.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.FahuoActivity;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;


@SuppressLint("JavascriptInterface")
public class FaHuoFragment extends BaseFragment {
    /**
     * Assigned in onCreateView before initview runs, because initview configures it and registers
     * the bridge on it.
     */
    WebView webView;
    private WebSettings webSettings;
    /**
     * Read from preferences once in initview; getUid sends this cached value, not a fresh read.
     */
    private String uid = "";
    /**
     * Base page, loaded at start and again after every submission dialog; isFahuoPage also uses
     * its scheme, host and port as the origin the bridge calls must come from.
     */
    String url = "http://orders.example:8999/wldownload/jhb.html";
    public FaHuoFragment() {

    }

    public static FaHuoFragment newInstance() {
        return new FaHuoFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webfahuo, container, false);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        webView = (WebView) view.findViewById(R.id.webview);
        webSettings = webView.getSettings();
        // Must stay after webView and webSettings are assigned, since initview uses both.
        initview();

        return view;
    }

    @Override
    protected void lazyLoad() {

    }




    @SuppressLint("SetJavaScriptEnabled")
    private void initview() {
        // The cast requires this fragment to be hosted in FahuoActivity; the indicator shown here
        // is hidden by the progress callback below.
        final FahuoActivity activity = (FahuoActivity) getActivity();
        activity.isShow(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Bypasses the cache so each load, including the reload after a submission, fetches the
        // page from the network.
        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        uid = SharedPreferencesUtils.getStringValue("uid");
        webView.loadUrl(url);
        // exposed to the page's scripts as "fh"
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getUid() {
                // Bridge methods run on a WebView background thread, so the work is posted to the
                // WebView's thread, where getUrl and loadUrl must be called.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFahuoPage()) {
                            // Calls the page's setUid function, e.g. uid "42" becomes
                            // javascript:setUid('42').
                            webView.loadUrl("javascript:setUid('" + uid + "')");
                        }
                    }
                });
            }

            @JavascriptInterface
            public void commitOrderTest(final String oldcode, final String city, final String collectionPrice, final String status) {


            }

            @JavascriptInterface
            public void onCommit(final String name, final String tel, final String money, final String addr,
                                 final String wlname, final String num) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFahuoPage()) {
                            // The six page values are passed through in the same order as
                            // commitOrderTwo's parameters.
                            commitOrderTwo(name, tel, money, addr, wlname, num);
                        }
                    }
                });
            }

        }, "fh");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a full load ends the indicator; partial progress leaves it visible.
                if (newProgress == 100) {
                    activity.isShow(false);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this WebView rather than an external browser; pages from
                // other origins are then refused bridge access by isFahuoPage.
                view.loadUrl(url);
                return  true;
            }
        });
    }
    public void commitOrderTwo(final String name, final String tel, final String money, final String addr,
                               final String wlname, final String num) {
        final FahuoActivity activity = (FahuoActivity) getActivity();
        activity.isShow(true);
        // Gson writes the map in insertion order, so the JSON fields appear in the order they are
        // put here.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // Re-reads uid from preferences rather than using the cached field.
        map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
        map.put("wlname", wlname);
        map.put("num", num);
        map.put("addr", addr);
        map.put("money", money);
        map.put("status", "1");
        map.put("name", name);
        map.put("tel", tel);
        // Wraps the action name and parameters; the Gson form of this bean is the whole request
        // body.
        InternetBean bean = new InternetBean("addordernewwebphone", map);
        OkHttpUtils.postString().url("http://203.0.113.10:8080/tlkjydb/WebAppController/json.html").mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // Network failure only hides the indicator; the user gets no message and the page
                // is not reloaded.
                activity.isShow(false);
            }

            @Override
            public void onResponse(String response, int id) {
                activity.isShow(false);
                String json = response.replace("\r\n", "");
                Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {
                }.getType();
                String result;
                try {
                    // Expects a JSON array of ResultState and reads the first item's result;
                    // malformed JSON, an empty array or a null parse result all end in the catch
                    // and show the failure toast.
                    final ArrayList<ResultState> bean = App.getGson().fromJson(json, groupTypeToken);
                    result = bean.get(0).result;
                } catch (Exception e) {
                    Toast.makeText(activity, "订单提交失败，请联系客服处理该问题", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Maps result codes to messages, e.g. "nocode" gives the wrong-order-number text;
                // any other code leaves tip null and the dialog shows without a message.
                String tip = null;
                if (result != null && "ok".equals(result)) {
                    tip = "订单提交成功";

                } else if ("INSERTNULL".equals(result)) {
                    tip = "订单插入失败，请联系客服处理该问题";
                } else if ("nocode".equals(result)) {
                    tip = "订单号不正确，请联系客服处理该问题";
                } else if ("maxcode".equals(result)) {
                    tip = "订单号超过最大值，请联系客服处理该问题";
                }
                new AlertDialog.Builder(getActivity()).setMessage(tip)
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reloading the base page resets the form after the user dismisses
                                // the dialog.
                                webView.loadUrl(url);
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Compares only scheme, host and port, ignoring path: a current page at the same host on port
     * 8999 with another path passes, the same host on port 80 fails. A null current URL returns
     * false, and String.valueOf turns a missing scheme or host into "null" so the comparison fails
     * instead of throwing.
     */
    private boolean isFahuoPage() {
        String current = webView.getUrl();
        if (current == null) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri base = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(String.valueOf(page.getScheme()))
                && base.getHost().equalsIgnoreCase(String.valueOf(page.getHost()))
                && base.getPort() == page.getPort();
    }
}
