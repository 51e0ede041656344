/*
 * Builds one GET request to /push/bind that sends the two ids given by the caller, and returns the
 * BrinetoRequest from the inherited startRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class PushApi extends BaseApi {
    private static final String base = "/push";
    final String bind = base + "/bind";

    /**
     * Argument names differ from the wire keys: userId goes out as pid and channelId as cid.
     */
    public BrinetoRequest bind(String userId, String channelId, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("pid", userId)
                .add("cid", channelId);
        return startRequest(Request.Method.GET, Consts.host + bind, param, responseListener);
    }
}
