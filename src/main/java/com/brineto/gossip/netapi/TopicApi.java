/*
 * Builds two GET requests under /topic, one for a single topic and one for a start-and-length
 * window of hot topics. Each returns the inherited startRequest's BrinetoRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class TopicApi extends BaseApi {
    private static final String base = "/topic";

    /**
     * Unlike the other classes here, the path fields are private.
     */
    private final String hot = base + "/hot";
    private final String info = base + "/info";

    /**
     * topicId goes out under the key tagId, not under a topic-named key.
     */
    public BrinetoRequest info(long topicId, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("tagId", topicId);
        return startRequest(Request.Method.GET, Consts.host + info, param, responseListener);
    }

    public BrinetoRequest hot(int start, int len, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("start", start)
                .add("len", len);
        return startRequest(Request.Method.GET, Consts.host + hot, param, responseListener);
    }
}
