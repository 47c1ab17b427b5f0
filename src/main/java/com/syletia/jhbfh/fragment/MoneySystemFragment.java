/*
 * Shows a web page whose address comes from the fragment arguments. onCreate reads the "url"
 * argument, and onCreateView inflates the layout and calls initDate. initDate configures the
 * WebView, shows the loading state and starts the load; the loading state is hidden when progress
 * reaches 100. The back button calls the overridable onBack, which a subclass can replace.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syletia.jhbfh.R;

/**
 * 网页（规则、广告等）
 */
public class MoneySystemFragment extends BaseFragment {

    private WebView webView;
    /**
     * Stays null when the fragment was created without arguments.
     */
    private String url;

    public static MoneySystemFragment newInstance(String url) {
        MoneySystemFragment fragment = new MoneySystemFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_system, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // Must run after webView is assigned, because initDate configures it.
        initDate();
        return view;
    }

    private void initDate() {
        // Captured once so that the call that shows the loading state and the later call that
        // hides it target the same activity.
        final Activity activity = getActivity();
        isShow(activity, true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置WebView属性，能够执行Javascript脚本
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {  // 载入进度改变而触发
                // Only full progress hides the loading state; intermediate values change nothing.
                if (newProgress == 100) {
                    isShow(activity, false);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    /**
     * 返回：关闭网页所在的Activity
     */
    protected void onBack() {
        getActivity().finish();
    }

    @Override
    protected void lazyLoad() {

    }
}
