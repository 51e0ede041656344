package com.brineto.gossip.helper;

import com.android.volley.Request;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.PushApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.Pref;

/**
 * Ties the Baidu push binding of this device to the server: the push user id from the bind is
 * kept, sent with the channel id to /push/bind, and used to switch pushes on and off.
 */
public class BaiduPushHelper {

    private static final String PREF = "baidu_push";
    private static final String KEY_PID = "pid";

    /**
     * Called when the push service has bound this device.
     */
    public static void bindServer(String userId, String channelId) {
        Pref.get(PREF).put(KEY_PID, userId);
        new PushApi().bind(userId, channelId, new BaseBrinetoListener() {
            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // Not worth bothering the user with: the server just will not push to this device.
                LogCat.L.e("push bind failed ", data.code);
            }
        });
    }

    public static void openPush(BaseApi.Listener<BrinetoResponse> listener) {
        new UserApi().openPush(getPushUserId(), listener);
    }

    public static void closePush(BaseApi.Listener<BrinetoResponse> listener) {
        new UserApi().closePush(getPushUserId(), listener);
    }

    private static String getPushUserId() {
        return Pref.get(PREF).getString(KEY_PID, null);
    }
}
