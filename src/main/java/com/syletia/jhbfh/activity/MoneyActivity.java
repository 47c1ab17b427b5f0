/*
 * Opens one money-related page chosen by the "list" extra in the content container: top-up or
 * payment (both PayAndCharge with a different title), withdrawal, statement details or transfer.
 * Its fragments call isShow to start or stop the shared loading animation. Pressing back returns
 * RESULT_CANCELED with a "result" extra of "1".
 */
package com.syletia.jhbfh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.fragment.MoneyMingxi;
import com.syletia.jhbfh.fragment.PayAndCharge;
import com.syletia.jhbfh.fragment.Withdraw;
import com.syletia.jhbfh.fragment.ZhuanZhang;
import com.syletia.jhbfh.view.LoadingView;

public class MoneyActivity extends BaseActivity {

   private LoadingView loading_view; //加载框

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_register);
        loading_view = (LoadingView) findViewById(R.id.loading_view);
        String list = getIntent().getStringExtra("list");
        // "1" and "2" build the same fragment and differ only in the title passed. A missing extra
        // or any value outside "1" to "5" loads no root fragment, so the content area stays empty.
        if ("1".equals(list)){
            loadRootFragment(R.id.content, PayAndCharge.newInstance("充值"));
        }else if ("2".equals(list)){
            loadRootFragment(R.id.content, PayAndCharge.newInstance("支付"));
        }else if ("3".equals(list)){
            loadRootFragment(R.id.content, Withdraw.newInstance());
        }else if ("4".equals(list)){
            loadRootFragment(R.id.content, MoneyMingxi.newInstance());
        }else if ("5".equals(list)){
            loadRootFragment(R.id.content, ZhuanZhang.newInstance());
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
     * A zero-delay post puts the animation call on the queue of the Handler created when the
     * activity was built, so it runs as a later message instead of inside the caller's current
     * callback.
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

    /**
     * MainActivity.onActivityResult reads this "result" extra with Integer.parseInt, so the value
     * must stay numeric.
     */
    @Override
    public void onBackPressedSupport() {
        Intent intent = new Intent();
        intent.putExtra("result","1");
        setResult(RESULT_CANCELED,intent);
        super.onBackPressedSupport();
    }
}
