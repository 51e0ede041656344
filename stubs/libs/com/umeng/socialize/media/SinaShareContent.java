// Stand-in for the Umeng social SDK (not served by any registry): a Sina Weibo post.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent(UMImage image) {
        super(image);
    }
}
