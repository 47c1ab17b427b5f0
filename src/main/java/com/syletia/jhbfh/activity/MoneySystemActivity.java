/*
 * Shows a MoneySystemFragment page for the URL passed in the "url" extra, or a built-in rules page
 * when the extra is "-1". Its fragment calls isShow to start or stop the loading animation, which
 * is posted through a main-thread Handler.
 */
package com.syletia.jhbfh.activity;

import android.os.Bundle;
import android.os.Handler;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.fragment.MoneySystemFragment;
import com.syletia.jhbfh.view.LoadingView;

public class MoneySystemActivity extends BaseActivity {



    private LoadingView loading_view; //加载框


    /**
     * The address used only when the caller passes "-1".
     */
    private String url = "http://www.app.example/html/rule.html";

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_system);
        loading_view = (LoadingView) findViewById(R.id.loading_view);
        String ideaUrl = getIntent().getStringExtra("url");
        // Only the exact string "-1" selects the default address. A missing extra passes null to
        // newInstance.
        if ("-1".equals(ideaUrl)){
            loadRootFragment(R.id.content, MoneySystemFragment.newInstance(url));
        }else {
            loadRootFragment(R.id.content, MoneySystemFragment.newInstance(ideaUrl));
        }

    }
    /**
     * true 开启加载框
     * false 结束加载框
     */
    public void isShow(boolean isShow){
        if (isShow){
            startLoading();
        }else {
            endLoading();
        }
    }
    /**
     * As in MoneyActivity, the zero-delay post queues the animation change as a later message
     * instead of running it inside the calling fragment's callback.
     */
    private void startLoading(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading_view.startAnimalLoading();
            }
        },0);
    }
    private void endLoading(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading_view.endAnimalLoading();
            }
        },0);

    }
}
