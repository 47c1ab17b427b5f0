/*
 * Base for single-fragment screens: it inflates a layout with a content container and a loading
 * view, then loads whatever rootFragment returns into that container. Fragments reach the loading
 * view through isShow.
 */
package com.syletia.jhbfh.activity;

import android.os.Bundle;
import android.os.Handler;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.view.LoadingView;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 承载一个根Fragment和加载框的Activity
 */
public abstract class HostActivity extends BaseActivity {

    private LoadingView loading_view; //加载框

    Handler handler = new Handler();

    /**
     * Called during onCreate after the layout is set, so subclasses can read their intent extras
     * here.
     */
    protected abstract SupportFragment rootFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_register);
        loading_view = (LoadingView) findViewById(R.id.loading_view);
        loadRootFragment(R.id.content, rootFragment());
    }

    /**
     * true 开启加载框
     * false 结束加载框
     */
    public void isShow(final boolean isShow) {
        // Posting to the main-thread handler lets callers on any thread request a change while the
        // view itself is changed on the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    loading_view.startAnimalLoading();
                } else {
                    loading_view.endAnimalLoading();
                }
            }
        }, 0);
    }
}
