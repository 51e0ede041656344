// Stand-in for the Umeng social SDK (not served by any registry): what a share posts (text, image, link, title).
package com.umeng.socialize.media;

public abstract class BaseShareContent {

    public final UMImage image;
    public String shareContent, targetUrl, title;

    protected BaseShareContent(UMImage image) {
        this.image = image;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
