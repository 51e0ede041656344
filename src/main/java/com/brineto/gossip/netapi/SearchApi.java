/*
 * Builds a single GET request to /search/search/v2 carrying the caller's keyword, and returns the
 * BrinetoRequest from the inherited startRequest.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class SearchApi extends BaseApi {
    private static final String base = "/search";

    final String search = base + "/search/v2";

    /**
     * keyWord is sent unchanged under the camel-case key keyWord.
     */
    public BrinetoRequest search(String keyWord, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("keyWord", keyWord);
        return startRequest(Request.Method.GET, Consts.host + search, param, responseListener);
    }
}
