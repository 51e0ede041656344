package com.brineto.gossip.utils;

import android.content.pm.PackageManager;

/**
 * Queries about other installed apps.
 */
public class PackageUtil {

    public static boolean appInstalledOrNot(String packageName) {
        try {
            App.get().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
