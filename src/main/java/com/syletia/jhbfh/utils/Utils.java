/*
 * Reads this app's version code from the package manager.
 */
package com.syletia.jhbfh.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /** 当前版本号，取不到返回-1 */
    public static int getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only when this package's own info cannot be found; -1 signals that case.
            return -1;
        }
    }
}
