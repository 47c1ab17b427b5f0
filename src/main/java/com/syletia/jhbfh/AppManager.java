/*
 * Keeps a process-wide list of live activities so code can look one up by class or finish it;
 * BaseActivity adds and removes entries in its create and destroy callbacks.
 */
package com.syletia.jhbfh;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有打开的Activity
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    /**
     * Static, so the singleton's instance methods and the static getActivity lookup share the same
     * list.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 获取指定类的Activity，没有则返回null
     */
    public static Activity getActivity(Class<?> cls) {
        // Compares the exact runtime class, so a subclass instance does not match its parent
        // class; the first match in the order of adding wins.
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    public void finishActivity(Class<?> cls) {
        finishActivity(getActivity(cls));
    }
}
