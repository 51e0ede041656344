/*
 * Asks the server for an upload token with a GET request to /cdn/upt, sending the file type and a
 * category number. An empty or null file type falls back to "jpg".
 */
package com.brineto.gossip.netapi;

import android.text.TextUtils;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class CDNApi extends BaseApi {
    /**
     * 获取上传token api
     */
    private static final String base = "/cdn";

    final String upt = base + "/upt";

    public BrinetoRequest upt(String it, int category,Listener<BrinetoResponse> listener) {
        String t = it;
        // TextUtils.isEmpty treats null and "" alike, so both become "jpg"; "png" is passed
        // through unchanged.
        if(TextUtils.isEmpty(t)){
            t = "jpg";
        }
        // The category number is sent under the key "from", not under a key named after it.
        ParamBuild param = ParamBuild.create()
                .add(ApiKeys.it, t)
                .add(ApiKeys.from, category);
        return this.startRequest(Request.Method.GET, Consts.host + upt, param,
                listener);
    }



}
