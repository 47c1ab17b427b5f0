/*
 * Counts down in one-second steps and records the remaining whole seconds on each tick.
 */
package com.syletia.jhbfh.utils;

import android.os.CountDownTimer;

/**
 * 验证码倒计时，每秒一次，currentTime为剩余秒数
 */
public class TimeCount extends CountDownTimer {
    public long currentTime;

    public TimeCount(long millisInFuture) {
        super(millisInFuture, 1000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division rounds down, so 4999 ms left gives 4.
        currentTime = millisUntilFinished / 1000;
    }

    @Override
    public void onFinish() {
    }
}
