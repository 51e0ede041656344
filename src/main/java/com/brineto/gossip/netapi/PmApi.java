/*
 * Builds requests for the /pm endpoints: listing, starting from an item and floor, sending
 * content, and acting on a cid. Each method fills a fresh ParamBuild and joins Consts.host with a
 * path field. It returns what the inherited startRequest returns, and no state is kept between
 * calls.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /pm. send, report, block and unblock are POSTs (startRequest without a method);
 * the rest are GETs.
 */
public class PmApi extends BaseApi {
    private static final String base = "/pm";

    final String list = base + "/list";
    final String init = base + "/init";
    final String send = base + "/send";
    /**
     * Two segments past base: /pm/published/list.
     */
    final String published = base + "/published/list";
    final String report = base + "/report";
    final String block = base + "/block";
    final String unblock = base + "/unblock";

    /**
     * Sends no parameters; only the URL separates it from list.
     */
    public BrinetoRequest published(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + published, param, responseListener);
    }

    public BrinetoRequest list(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + list, param, responseListener);
    }

    /**
     * The floor argument is sent under the key toFloor. nid is a primitive long here, though send
     * takes it as a String.
     */
    public BrinetoRequest init(long nid, int floor, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid)
                .add("toFloor", floor);
        return startRequest(Request.Method.GET, Consts.host + init, param, responseListener);
    }

    /**
     * Parameters are added cid first, even though nid comes first in the signature. All three
     * values go out as strings, unchanged.
     */
    public BrinetoRequest send(String nid, String cid, String content, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("cid", cid)
                .add("nid", nid)
                .add("content", content);
        return startRequest(Consts.host + send, param, responseListener);
    }

    /**
     * report, block and unblock take the same single cid string and differ only in their path.
     */
    public BrinetoRequest report(String cid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("cid", cid);
        return startRequest(Consts.host + report, param, responseListener);
    }

    public BrinetoRequest block(String cid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("cid", cid);
        return startRequest(Consts.host + block, param, responseListener);
    }

    public BrinetoRequest unblock(String cid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("cid", cid);
        return startRequest(Consts.host + unblock, param, responseListener);
    }
}
