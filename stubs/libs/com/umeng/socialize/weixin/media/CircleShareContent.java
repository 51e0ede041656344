// Stand-in for the Umeng social SDK (not served by any registry): a WeChat Moments share.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {

    public CircleShareContent(UMImage image) {
        super(image);
    }
}
