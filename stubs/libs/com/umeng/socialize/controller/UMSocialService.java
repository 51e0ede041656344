// Stand-in for the Umeng social SDK (not served by any registry). No platform is contacted: every call
// reports success through the given listener on the main thread. A share calls onStart() then
// onComplete(platform, 200, entity); a sign-in calls onStart(platform) then onComplete(value, platform) with
// value "uid" = "stub_" + platform name in lower case and "access_token" = "token_" + uid, and marks the
// platform signed in (OauthHelper); getPlatformInfo calls onStart() then onComplete(200, {"uid", "screen_name"}).
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.utils.OauthHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMSocialService {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SocializeEntity entity;
    private BaseShareContent shareMedia;
    /** The platform and media of the last share posted (for checks). */
    public SHARE_MEDIA lastPlatform;
    public BaseShareContent lastShared;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareMedia(BaseShareContent media) {
        shareMedia = media;
    }

    public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener l) {
        lastPlatform = platform;
        lastShared = shareMedia;
        main.post(new Runnable() {
            public void run() {
                l.onStart();
                l.onComplete(platform, 200, entity);
            }
        });
    }

    public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener l) {
        postShare(context, platform, l);
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener l) {
        main.post(new Runnable() {
            public void run() {
                l.onStart(platform);
                Bundle value = new Bundle();
                value.putString("uid", uid(platform));
                value.putString("access_token", "token_" + uid(platform));
                OauthHelper.setAuthenticated(platform);
                l.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener l) {
        main.post(new Runnable() {
            public void run() {
                l.onStart();
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("uid", uid(platform));
                info.put("screen_name", platform.name().toLowerCase(Locale.US) + " user");
                l.onComplete(200, info);
            }
        });
    }

    private static String uid(SHARE_MEDIA platform) {
        return "stub_" + platform.name().toLowerCase(Locale.US);
    }
}
