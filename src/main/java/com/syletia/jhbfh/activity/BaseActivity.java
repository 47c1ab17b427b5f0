/*
 * Base for the app's activities that registers each instance with AppManager on creation and
 * unregisters it on destruction, keeping that list in step with the lifecycle.
 */
package com.syletia.jhbfh.activity;

import android.os.Bundle;

import com.syletia.jhbfh.AppManager;

import me.yokeyword.fragmentation.SupportActivity;

public class BaseActivity extends SupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }
}
