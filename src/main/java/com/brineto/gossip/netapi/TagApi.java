/*
 * Builds requests for /tag: reporting and creating tags, fetching a tag's info, three paged feed
 * lists and a hot list. Each method fills a fresh ParamBuild, joins Consts.host with a path field
 * and returns the inherited startRequest's BrinetoRequest. Only org chooses its parameters at run
 * time.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /tag. report and newtag are POSTs (startRequest without a method); the others
 * are GETs.
 */
public class TagApi extends BaseApi {
    private static final String base = "/tag";

    final String info = base + "/info";
    final String org = base + "/org/feed/list";
    final String friend = base + "/friend/feed/list";
    final String topic = base + "/topic/feed/list";
    /**
     * The field is named newtag, but the path is /tag/add.
     */
    final String newtag = base + "/add";
    final String report = base + "/report";
    final String hot = base + "/hot/list";

    public BrinetoRequest report(long tagId, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", tagId);
        return startRequest(Consts.host + report, param, responseListener);
    }

    /**
     * tn, intro and bg are sent under their own names, with no checks.
     */
    public BrinetoRequest newtag(String tn, String intro, int bg, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tn", tn)
                .add("intro", intro)
                .add("bg", bg);
        return startRequest(Consts.host + newtag, param, responseListener);
    }

    /**
     * add is called for other whatever its value, unlike in org.
     */
    public BrinetoRequest info(long tagId, int type, String other, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", tagId)
                .add("type", type)
                .add("other", other);
        return startRequest(Request.Method.GET, Consts.host + info, param, responseListener);
    }

    /**
     * A null other leaves that key out; otherwise it is placed between id and nid. For example,
     * org(5, null, 0, 20, 1, l) sends only id, nid, len and page, while org(5, "x", 0, 20, 1, l)
     * also adds other=x.
     */
    public BrinetoRequest org(long id, String other, long nid, int len, int page, Listener<BrinetoResponse> responseListener) {
        ParamBuild param;
        if (other == null) {
            param = ParamBuild.create()
                    .add("id", id)
                    .add("nid", nid)
                    .add("len", len)
                    .add("page", page);
        } else {
            param = ParamBuild.create()
                    .add("id", id)
                    .add("other", other)
                    .add("nid", nid)
                    .add("len", len)
                    .add("page", page);
        }
        return startRequest(Request.Method.GET, Consts.host + org, param, responseListener);
    }

    /**
     * friend, topic and org share the nid, len and page trio. topic adds tagId in front, and
     * friend sends nothing else.
     */
    public BrinetoRequest friend(long nid, int len, int page, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid)
                .add("len", len)
                .add("page", page);
        return startRequest(Request.Method.GET, Consts.host + friend, param, responseListener);
    }

    public BrinetoRequest topic(long tagId, long nid, int len, int page, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", tagId)
                .add("nid", nid)
                .add("len", len)
                .add("page", page);
        return startRequest(Request.Method.GET, Consts.host + topic, param, responseListener);
    }

    /**
     * Takes no parameters; the URL is /tag/hot/list.
     */
    public BrinetoRequest hot(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + hot, param, responseListener);
    }
}
