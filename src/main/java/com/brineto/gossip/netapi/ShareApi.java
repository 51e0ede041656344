/*
 * Builds requests for /share: one invite call and three shareContent overloads. The overloads all
 * target the same URL and differ only in which of tagId, type and other they send. Each method
 * fills a fresh ParamBuild and passes it, with Consts.host plus the path, to the inherited
 * startRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /share. invite is a POST (startRequest without a method); every shareContent
 * overload is a GET.
 */
public class ShareApi extends BaseApi {
    private static final String base = "/share";

    final String invite = base + "/invite";
    /**
     * Derived from invite, so the URL is /share/invite/content rather than a path directly under
     * base.
     */
    final String shareContent = invite + "/content";

    /**
     * The contacts argument is sent under the singular key contact, and the arguments are added in
     * a different order from the signature.
     */
    public BrinetoRequest invite(String sign, String contacts, String content, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("contact", contacts)
                .add("sign", sign)
                .add("content", content);
        return startRequest(Consts.host + invite, param, responseListener);
    }

    public BrinetoRequest shareContent(String type, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create().add("type", type);
        return startRequest(Request.Method.GET, Consts.host + shareContent, param, responseListener);
    }

    /**
     * topicId goes out under the key tagId, the same key TopicApi.info uses for its topic id.
     */
    public BrinetoRequest shareContent(long topicId, String type, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", topicId)
                .add("type", type);
        return startRequest(Request.Method.GET, Consts.host + shareContent, param, responseListener);
    }

    public BrinetoRequest shareContent(long topicId, String type, String other, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", topicId)
                .add("type", type)
                .add("other", other);
        return startRequest(Request.Method.GET, Consts.host + shareContent, param, responseListener);
    }
}
