/*
 * Holds static helpers for the API level check, duration text and the app's version name.
 */
package com.nordeto.radionova.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppUtils {

    public static boolean hasAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up.
     */
    public static String getReadableTime(long millis) {
        // Integer division drops the leftover milliseconds. For example, 3,725,000 ms is 3725 s,
        // which is 1 hour, so the result is 1:02:05. By the same steps, 65,000 ms gives 01:05, and
        // minutes under an hour never reach 60.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @return the version name from the manifest, or null if it can't be read
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
