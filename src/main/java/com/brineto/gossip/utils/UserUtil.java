/*
 * Keeps the user's session state in the "user_pref" Pref store: phone number, status code, token,
 * cookie, completion flag, first-navigation flag and message settings. isLogin needs both a
 * non-empty token and the stored complete flag. Cookies flow in two steps: saveCookie copies
 * "Set-Cookie" from response headers, and setCookie adds it back as "Cookie" to request headers.
 * logout sends the user to MainActivity once. After that it does nothing until
 * setLogoutStatus(false) resets the static flag.
 */
package com.brineto.gossip.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.ui.MainActivity;

import java.util.Map;

public class UserUtil {

    /**
     * Status codes stored by saveUserStatus and turned into strings by getUserStatusString.
     */
    public static final int NORMAL_USER = 1;
    public static final int APPROVED_OR_LOCATION_SUCCEED = 2;
    public static final int UNAPPROVED = 3;
    public static final int APPROVING = 4;
    public static final int NOT_DATA = 5;
    /**
     * Used both as the string for NORMAL_USER and as the preference key of the completion flag
     * read by isLogin.
     */
    private static String complete = "complete";

    private static final String user_pref = "user_pref";
    private static final String token = "token";
    private static final String phoneNum = "phone_num";
    private static final String userStatus = "user_status";
    private static final String user_first_notify_nav = "user_first_notify_nav";

    public static void saveUserPhone(String pn) {
        Pref.get(user_pref).put(phoneNum, pn);
    }

    public static String getUserPhone() {
        return Pref.get(user_pref).getString(phoneNum, null);
    }

    public static void saveUserStatus(int status) {
        Pref.get(user_pref).put(userStatus, status);
    }

    public static int getUserStatus() {
        // Returns 0 when no status has been saved; 0 matches none of the constants.
        return Pref.get(user_pref).getInt(userStatus, 0);
    }

    public static String getUserStatusString() {
        // Any code without a case, including the default 0, yields an empty string.
        String result = "";
        int status = Pref.get(user_pref).getInt(userStatus, 0);
        switch (status) {
            case NORMAL_USER:
                result = complete;
                break;
            case APPROVED_OR_LOCATION_SUCCEED:
                result = "incomplete";
                break;
            case UNAPPROVED:
                result = "refused";
                break;
            case APPROVING:
                result = "inreview";
                break;
            case NOT_DATA:
                result = "null";
                break;
        }
        return result;
    }

    public static boolean getFirstNotifyNav() {
        // Stays true until setFirstNotNotifyNav stores false.
        return Pref.get(user_pref).getBoolean(user_first_notify_nav, true);
    }

    public static void setFirstNotNotifyNav() {
        Pref.get(user_pref).put(user_first_notify_nav, false);
    }

    public static void saveUser(JsonElement u){
        // Only the token field of the JSON is kept, with null passed as the default when it is
        // absent.
        Pref.get(user_pref)
                .put(token, GsonHelper.getString(u, "token", null));
    }
    public static String getToken(){
        return Pref.get(user_pref).getString(token, null);
    }
    public static void saveCookie(Map<String,String> header) {
        if (header != null) {
            // Looked up under the exact key "Set-Cookie".
            String cookie = header.get(set_cookie);
            // A missing or empty header keeps the previously stored cookie.
            if (!TextUtils.isEmpty(cookie)) {
                Pref.get(user_pref).put(set_cookie, cookie);
            }
        }
    }
    public static void setCookie(Map<String,String> header) {
        if (header != null) {
            String lcookie = Pref.get(user_pref).getString(set_cookie, null);
            if (!TextUtils.isEmpty(lcookie)) {
                // Writes into the caller's map, so the map must be mutable.
                header.put(cookie, lcookie);
            }
        }
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getToken()) && Pref.get(user_pref).getBoolean(complete, false);
    }

    public static void setComplete(boolean value) {
        Pref.get(user_pref).put(complete, value);
    }

    /**
     * Static and in memory only: it resets to false on a new process, and once true it blocks
     * further logouts until cleared.
     */
    private static boolean isLogoutStatus = false;
    //直接回到首页，回到未登录状态
    public static void logout(Context context, boolean clearData) {
        if (!getLogoutStatus()) {
            if (clearData) {
                clearData();
            }
            if (context == null) {
                // A null context falls back to App.get().
                context = App.get();
            }
            Intent start = new Intent(context, MainActivity.class);
            // NEW_TASK is needed when starting from a non-activity context such as the application
            // context. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the
            // activities above it.
            start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            start.putExtra("code", 102);
            context.startActivity(start);
            setLogoutStatus(true);
        }
    }

    public static void setLogoutStatus(boolean ls) {
        isLogoutStatus = ls;
    }

    public static boolean getLogoutStatus() {
        return isLogoutStatus;
    }

    public static void clearData(){
        // Wipes the whole store, including the token, cookie, completion flag, first-navigation
        // flag and message settings.
        Pref.get(user_pref).clear();
    }

    /**
     * Header names used by the cookie methods: "Cookie" is the outgoing request header and
     * "Set-Cookie" the incoming one.
     */
    private static final String cookie = "Cookie";
    private static final String set_cookie = "Set-Cookie";

    public static boolean isOpenHot = false;

    public static void saveMessageSettings(MessageSettingsData ms) {
        if (ms != null)
            ms.save(Pref.get(user_pref));
    }

    public static MessageSettingsData getMessageSettings() {
        MessageSettingsData ms = new MessageSettingsData();
        // When nothing has been saved, read() fills in defaults: three switches on and
        // do-not-disturb off.
        ms.read(Pref.get(user_pref));
        return ms;
    }

    public static class MessageSettingsData { //消息设置
        public boolean newMessageNotify, privateMessage, messageCenter, donotDistub;

        public static final String new_message_notify = "new_message_notify";
        public static final String private_message = "private_message";
        public static final String message_center = "message_center";
        public static final String donot_distub = "donot_distub";

        public void save(Pref pref) {
            // Each put returns the Pref, so the four writes chain into one expression.
            pref.put(new_message_notify, newMessageNotify)
                    .put(private_message, privateMessage)
                    .put(message_center, messageCenter)
                    .put(donot_distub, donotDistub);
        }

        public void read(Pref pref) {
            // Defaults apply to each key on its own, so a partly saved set mixes stored and
            // default values.
            newMessageNotify = pref.getBoolean(new_message_notify, true);
            privateMessage = pref.getBoolean(private_message, true);
            messageCenter = pref.getBoolean(message_center, true);
            donotDistub = pref.getBoolean(donot_distub, false);
        }
    };
}
