/*
 * Runs third-party sign-in in two stages for a hosting BaseFragment. unionLogin maps the tapped
 * button to a Umeng platform and a type code and starts OAuth. The OAuth callback passes the
 * returned uid to login, which sends it with the type through UserApi.unionLogin. On success,
 * loginSuccess stores the session through UserUtil and finishes the fragment with RESULT_OK. The
 * helper keeps the fragment and one Umeng service for its lifetime.
 */
package com.brineto.gossip.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.io.UnsupportedEncodingException;

/**
 * Third-party login (QQ, WeChat, Weibo) for the Login and Register screens: the platform's sign-in
 * gives an open id, /tp/lor logs in with it, and the hosting screen finishes with RESULT_OK and
 * the extras "union_login" (true) and "status".
 */
public class LoginHelper {

    /**
     * Platform codes sent as "type" to /tp/lor.
     */
    private static final int TYPE_QQ = 1;
    private static final int TYPE_WEIXIN = 2;
    private static final int TYPE_WEIBO = 3;

    private final BaseFragment fragment;
    /**
     * Created once per helper under the "com.umeng.login" descriptor and reused for each sign-in.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    public LoginHelper(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Signs in with the platform of the tapped button (ib_login_qq, ib_login_weixin, ib_login_weibo).
     */
    public void unionLogin(View v) {
        final SHARE_MEDIA platform;
        final int type;
        // The button id decides both the platform and the code: the Weibo button gives SINA and 3.
        switch (v.getId()) {
            case R.id.ib_login_qq:
                platform = SHARE_MEDIA.QQ;
                type = TYPE_QQ;
                break;
            case R.id.ib_login_weixin:
                platform = SHARE_MEDIA.WEIXIN;
                type = TYPE_WEIXIN;
                break;
            case R.id.ib_login_weibo:
                platform = SHARE_MEDIA.SINA;
                type = TYPE_WEIBO;
                break;
            // Any other view returns before OAuth starts, so nothing happens.
            default:
                return;
        }
        // Needs the fragment to be attached, since OAuth runs on its activity.
        mController.doOauthVerify(fragment.getActivity(), platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // The platform account id is read from "uid"; a null bundle or an empty uid counts
                // as a failed sign-in.
                String openId = value == null ? null : value.getString("uid");
                if (TextUtils.isEmpty(openId)) {
                    ToastUtil.toastError(fragment, R.string.union_login_failed);
                } else {
                    // type is final in the switch so this callback can still use it after
                    // unionLogin returns.
                    login(openId, type);
                }
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                ToastUtil.toastError(fragment, R.string.union_login_failed);
            }

            // Cancelling shows nothing and leaves the screen as it was.
            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }
        });
    }

    private void login(final String openId, int type) {
        // The dialog opens before the request; the error and encoding-failure paths close it, and
        // on success the fragment finishes.
        fragment.showProgress(null, null);
        try {
            // openId is final so the success handler can store it with the session.
            new UserApi().unionLogin(openId, type, new BaseBrinetoListener(fragment) {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {
                    super.onRequestSucceed(request, response);
                    loginSuccess(openId, response);
                }

                @Override
                public void onError(Request<BrinetoResponse> request, DescribableException error) {
                    // The dialog is closed first, then the base listener reports the error.
                    fragment.dismissProgressDialog();
                    super.onError(request, error);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // A failure to encode the request closes the dialog and is only logged, with no toast.
            fragment.dismissProgressDialog();
            LogCat.L.e("unionLogin", e);
        }
    }

    /**
     * Saves the session as Login.loginSuccess does. The account has no phone number here, so the
     * open id keys the per-user data instead.
     */
    private void loginSuccess(String openId, BrinetoResponse response) {
        // GsonHelper.getInt gives 0 when "status" is missing, null or not a number.
        int status = GsonHelper.getInt(response.data.getAsJsonObject(), "status", 0);
        // Every session value is saved before finish, so the caller reads the stored user.
        UserUtil.setComplete(true);
        UserUtil.saveUser(response.data);
        UserUtil.saveUserPhone(openId);
        UserUtil.saveUserStatus(status);
        // Clears the logged-out flag, so the stored session counts as active.
        UserUtil.setLogoutStatus(false);
        Intent result = new Intent();
        result.putExtra("union_login", true);
        // The caller gets the same status value that was saved.
        result.putExtra("status", status);
        fragment.finish(Activity.RESULT_OK, result);
    }
}
