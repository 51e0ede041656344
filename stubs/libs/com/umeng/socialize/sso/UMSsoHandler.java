// Stand-in for the Umeng social SDK (not served by any registry): a platform's sign-in handler.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

    public abstract SHARE_MEDIA getPlatform();

    /** Registers this handler in the shared configuration. */
    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().setSsoHandler(this);
    }
}
