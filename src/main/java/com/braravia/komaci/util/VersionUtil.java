package com.braravia.komaci.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed version of this app from the package manager. A failed lookup throws,
 * and the callers catch it.
 */
public class VersionUtil {

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
