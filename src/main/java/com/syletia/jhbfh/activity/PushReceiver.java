package com.syletia.jhbfh.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syletia.jhbfh.App;
import com.syletia.jhbfh.bean.PushInfo;

import cn.jpush.android.api.JPushInterface;

/**
 * 用户打开推送通知：按推送类型打开主页面的订单（3）或消息（4）
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            PushInfo pushInfo = App.getGson().fromJson(intent.getStringExtra(JPushInterface.EXTRA_EXTRA), PushInfo.class);
            Intent main = new Intent(context, MainActivity.class);
            main.putExtra("push", Integer.parseInt(pushInfo.type));
            // NEW_TASK is needed when starting from a receiver context; CLEAR_TOP reuses a
            // MainActivity already on the stack and closes activities above it.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(main);
        }
    }
}
