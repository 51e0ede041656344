/*
 * Builds GET requests for the /msg endpoints. Each fills a fresh ParamBuild, joins Consts.host
 * with a path field and passes both, with the listener, to the inherited startRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /msg. Every method here is a GET.
 */
public class MsgApi extends BaseApi {
    private static final String base = "/msg";

    final String list = base + "/list";
    final String urSize = base + "/urSize";
    /**
     * This path carries a version suffix, giving /msg/property/list/v2.
     */
    final String property = base + "/property/list/v2";
    final String unread = base + "/unread/size";

    /**
     * Sends no parameters of its own, only the URL /msg/unread/size.
     */
    public BrinetoRequest unread(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + unread, param, responseListener);
    }

    /**
     * nids is passed through as a single string value, without any checking or splitting.
     */
    public BrinetoRequest property(String nids, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nids", nids);
        return startRequest(Request.Method.GET, Consts.host + property, param, responseListener);
    }

    /**
     * ts is always sent as 0 here and in ursize; callers cannot pass another value.
     */
    public BrinetoRequest list(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("ts", 0);
        return startRequest(Request.Method.GET, Consts.host + list, param, responseListener);
    }

    public BrinetoRequest ursize(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("ts", 0);
        return startRequest(Request.Method.GET, Consts.host + urSize, param, responseListener);
    }
}
