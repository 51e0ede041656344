/*
 * Builds a full-screen popup of share targets and, on a tap, hands either the post or an app
 * invitation to the chosen channel; a helper built with no post is in invitation mode. share()
 * asks NewsApi for the post's share id but opens the popup at once, so shareId is filled in only
 * if the reply arrives before a target is tapped, and links otherwise point at the site itself.
 * Weibo and SMS invitations open other screens through ReusingActivityHelper, WeChat goes through
 * the social SDK controller, and SMS for a post opens the system SMS app. For a post, the Weibo
 * and WeChat paths first save shareView as a PNG.
 */
package com.brineto.gossip.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.fragment.EditShareContent;
import com.brineto.gossip.fragment.SelectContacts;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.NewsApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.FileUtil;
import com.brineto.gossip.utils.PackageUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ScreenShotUtils;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;

/**
 * Share popup (Weibo, WeChat, Moments, SMS) for a post, or for an invitation to the app when no
 * post is given. A post is shared as a snapshot of its view, saved as "<nid>.png".
 */
public class ShareHelper implements View.OnClickListener {

    /**
     * Base of every shared link; getShareUrl appends "/share/" and the share id to it.
     */
    private static final String SHARE_SITE = "http://www.appsite.example";
    /**
     * Credentials handed to a new UMWXHandler each time a WeChat target is chosen.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * Null selects invitation mode; getContent and saveScreenShot read it and are only reached on
     * branches where it is set.
     */
    private final News news;
    /**
     * View captured as the post's image; null in invitation mode.
     */
    private final View shareView;
    private final BaseFragment fragment;
    /** Public id of the post's share page, from /news/shareInfo; null until it arrives. */
    private String shareId;
    /**
     * Created by showPopup and dismissed in onClick; each showPopup call replaces it with a new
     * window.
     */
    private PopupWindow popupWindow;
    /**
     * SDK controller that holds the WeChat share content and posts it.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Invitation mode: news and shareView are null, which every target method treats as an app
     * invitation.
     */
    public ShareHelper(BaseFragment fragment) {
        this(null, null, fragment);
    }

    public ShareHelper(News news, View shareView, BaseFragment fragment) {
        this.news = news;
        this.shareView = shareView;
        this.fragment = fragment;
    }

    /**
     * Link of a shared post; with no share id the app's site.
     */
    public static String getShareUrl(String shareId) {
        // For share id "ab12" the link is SHARE_SITE + "/share/ab12"; a null or empty id gives
        // SHARE_SITE alone, which is what the invitation paths get by passing null.
        return TextUtils.isEmpty(shareId) ? SHARE_SITE : SHARE_SITE + "/share/" + shareId;
    }

    /**
     * No share id is requested here, so every link in this mode is the site itself.
     */
    public void invite2Share(View v) {
        showPopup(R.string.invite, v);
    }

    public void share(View v) {
        // Asynchronous: the popup opens below without waiting, and shareId is read only when a
        // target is tapped, so a slow or failed reply leaves it null.
        new NewsApi().shareInfo(news.getNid(), new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // A reply without a shareId key stores null, which getShareUrl treats like no
                // reply.
                shareId = GsonHelper.getString(data.data, "shareId", null);
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // The share still works; its link then goes to the site.
            }
        });
        showPopup(R.string.share, v);
    }

    private void showPopup(int title, View anchor) {
        // Inflated with a null parent because the PopupWindow supplies the size.
        View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popupwindow_share, null);
        ViewUtil.setTextView(content, R.id.title, title);
        // The four buttons and the root view all route to onClick, which tells them apart by view
        // id.
        ViewUtil.setChildOnClickListener(content, new int[]{R.id.ib_share_weibo, R.id.ib_share_weixin,
                R.id.ib_share_weixincircle, R.id.ib_share_sms}, this);
        // A tap on the dimmed area around the buttons only closes the popup.
        content.setOnClickListener(this);
        // Full-screen and focusable (last argument true), so it takes input until dismissed.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background lets the back key close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The anchor only supplies the window; the popup sits at the bottom of the screen.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first for every tap, including a tap on the root view, which falls to the
        // default branch.
        popupWindow.dismiss();
        switch (v.getId()) {
            case R.id.ib_share_weibo:
                shareToWeibo();
                break;
            case R.id.ib_share_weixin:
                shareToWeixin(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.ib_share_weixincircle:
                shareToWeixin(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.ib_share_sms:
                shareBySms();
                break;
            default:
                break;
        }
    }

    /**
     * Weibo goes through EditShareContent, where the text can be edited before posting.
     */
    private void shareToWeibo() {
        // Invitation mode passes only a flag; for a post the text, snapshot path, share id
        // (possibly null) and nid go to the editor.
        Bundle args = new Bundle();
        if (news == null) {
            args.putBoolean("invite2Share", true);
        } else {
            args.putString("content", getContent());
            args.putString("img", saveScreenShot());
            args.putString("shareId", shareId);
            args.putLong("nid", news.getNid());
        }
        fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(EditShareContent.class, args).build());
    }

    private void shareToWeixin(SHARE_MEDIA platform) {
        final Activity activity = fragment.getActivity();
        // Stops with a toast when the WeChat app package is not installed, before any SDK setup.
        if (!PackageUtil.appInstalledOrNot("com.tencent.mm")) {
            ToastUtil.toast(activity, R.string.not_wechat);
            return;
        }
        // A new handler is registered on each share; setToCircle picks Moments or a chat from the
        // same platform argument.
        UMWXHandler wxHandler = new UMWXHandler(activity, WECHAT_APP_ID, WECHAT_APP_SECRET);
        wxHandler.setToCircle(platform == SHARE_MEDIA.WEIXIN_CIRCLE);
        wxHandler.addToSocialSDK();

        // A snapshot is taken only for a post; when there is none or saving failed, the app icon
        // resource is shared instead.
        final String screenShot = news == null ? null : saveScreenShot();
        UMImage image = TextUtils.isEmpty(screenShot)
                ? new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.about_icon))
                : new UMImage(activity, screenShot);
        // Moments and chats need different content classes, chosen by the platform argument.
        BaseShareContent content = platform == SHARE_MEDIA.WEIXIN_CIRCLE
                ? new CircleShareContent(image) : new WeiXinShareContent(image);
        // An invitation uses fixed strings and the bare site link; a post uses the slogan as title
        // with its own text and link.
        if (news == null) {
            content.setTitle(ResUtil.getString(R.string.invite_share_title));
            content.setShareContent(ResUtil.getString(R.string.invite_share_content));
            content.setTargetUrl(getShareUrl(null));
        } else {
            content.setTitle(ResUtil.getString(R.string.slogan));
            content.setShareContent(getContent());
            content.setTargetUrl(getShareUrl(shareId));
        }
        mController.setShareMedia(content);
        // Posting is asynchronous; onComplete receives the result code.
        mController.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                // Code 200 shows a success toast; any other code is shown inside the failure
                // toast.
                ToastUtil.toast(activity, eCode == 200 ? "分享成功" : "分享失败 [" + eCode + "]");
                // The snapshot file is deleted once posting finishes, whether it succeeded or not;
                // the icon case has no file to delete.
                if (!TextUtils.isEmpty(screenShot)) {
                    FileUtil.recursionDeleteFile(new File(screenShot));
                }
            }
        });
    }

    /**
     * An invitation goes to the contact picker (anonymous SMS invite); a post opens the SMS app
     * with its text and link.
     */
    private void shareBySms() {
        if (news == null) {
            fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(SelectContacts.class, null).build());
        } else {
            // "smsto:" with no number leaves the recipient to the user; "sms_body" prefills the
            // text.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            // Text and link are joined by one space; with no share id the link is the site.
            intent.putExtra("sms_body", getContent() + " " + getShareUrl(shareId));
            fragment.startActivity(intent);
        }
    }

    private String getContent() {
        // Null content becomes "", so no share target gets null text.
        return news.getContent() == null ? "" : news.getContent();
    }

    /**
     * Saves the snapshot of the post's view as "<nid>.png" and returns its path (null on failure).
     */
    private String saveScreenShot() {
        // The file is named after the nid, e.g. "42.png" for nid 42, so sharing the same post
        // again reuses that name.
        return ScreenShotUtils.saveFile(fragment.getActivity(), ScreenShotUtils.getBitmapFromView(shareView),
                news.getNid() + ".png");
    }
}
