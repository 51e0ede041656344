/*
 * Fetches the province list with a GET request to the host's /area/province/list path and no
 * parameters beyond what ParamBuild.create supplies.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class AreaApi extends BaseApi {
    private static final String base = "/area";

    /**
     * An instance field built from the static base, so each AreaApi object holds the same full
     * path.
     */
    final String province = base + "/province/list";

    public BrinetoRequest province(Listener<BrinetoResponse> listener) {

        ParamBuild param = ParamBuild.create();
        return this.startRequest(Request.Method.GET, Consts.host + province, param, listener);
    }
}
