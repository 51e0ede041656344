// Stand-in for the Umeng social SDK (not served by any registry): which platforms are signed in during this
// process (a successful UMSocialService.doOauthVerify signs a platform in).
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public class OauthHelper {

    private static final Set<SHARE_MEDIA> AUTHORIZED = EnumSet.noneOf(SHARE_MEDIA.class);

    public static synchronized boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return AUTHORIZED.contains(platform);
    }

    public static synchronized void setAuthenticated(SHARE_MEDIA platform) {
        AUTHORIZED.add(platform);
    }
}
