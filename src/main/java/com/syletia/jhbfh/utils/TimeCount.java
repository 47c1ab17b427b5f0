package com.syletia.jhbfh.utils;

import android.os.CountDownTimer;

/**
 * 验证码倒计时，每秒一次，currrentTime为剩余秒数
 */
public class TimeCount extends CountDownTimer {
    public long currrentTime;

    public TimeCount(long millisInFuture) {
        super(millisInFuture, 1000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        currrentTime = millisUntilFinished / 1000;
    }

    @Override
    public void onFinish() {
    }
}
