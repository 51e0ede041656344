/*
 * Builds GET requests for the /tourist endpoints: an unparameterized feed list, one item by nid
 * and a start/len window of comments for an item. Each method joins Consts.host with a path field
 * and returns the inherited startRequest's BrinetoRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /tourist. Every method here is a GET.
 */
public class TouristApi extends BaseApi {
    private static final String base = "/tourist";
    final String list = base + "/feed/list";
    final String view = base + "/feed/view";
    /**
     * The path is /tourist/comment/list, outside the feed segment used by list and view.
     */
    final String comment = base + "/comment/list";

    public BrinetoRequest list(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + list, param, responseListener);
    }

    public BrinetoRequest view(long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + view, param, responseListener);
    }

    /**
     * start and len are added as given; no bounds are checked here, so zero or negative values
     * pass through.
     */
    public BrinetoRequest comment(long nid, int start, int len, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid)
                .add("start", start)
                .add("len", len);
        return startRequest(Request.Method.GET, Consts.host + comment, param, responseListener);
    }
}
