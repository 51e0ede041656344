package com.brineto.gossip.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brineto.gossip.R;

/**
 * App and device information through the application context. Ids the device does not give out
 * come back as "".
 */
public class SystemUtil {

    public static boolean isRelease() {
        return App.get().getResources().getBoolean(R.bool.release);
    }

    public static String getVersoinName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        try {
            return App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
            return nonNull(tm.getDeviceId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getLocalMacAddress() {
        try {
            WifiManager wm = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
            return nonNull(wm.getConnectionInfo().getMacAddress());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getAndroidId() {
        return nonNull(Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceType() {
        return nonNull(Build.MODEL);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
