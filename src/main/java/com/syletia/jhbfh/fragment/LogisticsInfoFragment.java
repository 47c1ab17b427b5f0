package com.syletia.jhbfh.fragment;

import android.annotation.SuppressLint;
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
import com.syletia.jhbfh.activity.HostActivity;

/**
 * 物流公司信息
 */
public class LogisticsInfoFragment extends BaseFragment {
    private WebView webView;

    public static LogisticsInfoFragment newInstance(String url) {
        LogisticsInfoFragment fragment = new LogisticsInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logistics_info, container, false);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        webView = (WebView) view.findViewById(R.id.webview);
        initView(getArguments().getString("url"));
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(String url) {
        final Activity activity = getActivity();
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).isShow(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100 && activity instanceof HostActivity) {
                    ((HostActivity) activity).isShow(false);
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

    @Override
    protected void lazyLoad() {

    }
}
