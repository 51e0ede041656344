/*
 * Marks colleges and topics as followed or unfollowed with GET requests to /follow/selected and
 * /follow/unselected. Both methods build their parameters the same way: topic ids go under tagId
 * and college ids under collegeId, and each is added only if it is not null or empty.
 */
package com.brineto.gossip.netapi;

import android.text.TextUtils;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class FollowApi extends BaseApi {
    // 关注
    private static final String base = "/follow";

    final String selected = base + "/selected";
    final String unselected = base + "/unselected";

    /**
     * The ids arrive as strings and are passed on unchanged; if both are empty, no id keys are
     * added at all.
     */
    public BrinetoRequest unselected(String collegeIds, String topicIds,
            Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create();
        if (!TextUtils.isEmpty(topicIds))
            param.add(ApiKeys.tagId, topicIds);
        if (!TextUtils.isEmpty(collegeIds)) {
            param.add(ApiKeys.collegeId, collegeIds);
        }

        return this.startRequest(Request.Method.GET, Consts.host + unselected, param,
                listener);
    }

    /**
     * Same parameter rules as unselected, but sent to the selected path.
     */
    public BrinetoRequest selected(String collegeIds, String topicIds,
            Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create();
        if (!TextUtils.isEmpty(topicIds))
            param.add(ApiKeys.tagId, topicIds);
        if (!TextUtils.isEmpty(collegeIds)) {
            param.add(ApiKeys.collegeId, collegeIds);
        }

        return this
                .startRequest(Request.Method.GET, Consts.host + selected, param, listener);
    }

}
