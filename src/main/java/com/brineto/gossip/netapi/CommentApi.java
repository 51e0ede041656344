/*
 * Builds comment requests through BaseApi.startRequest: adding a comment or reply with POST, and
 * listing, removing and reporting with GET. A comment is addressed by the item's nid plus a floor
 * number, and list always sends type 1.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class CommentApi extends BaseApi {
    /**
     * 评论 api
     */
    private static final String base = "/comment";

    final String add = base + "/add";

    final String list = base + "/list/v2";

    final String remove = base + "/remove";

    final String report = base + "/report";

    // 评论新闻
    public BrinetoRequest add(long nid, String content, int side,
            String position, int type, Listener<BrinetoResponse> listener) {

        // side goes out under the key "reply", and position and type are sent as given.
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.content, content)
                .add(ApiKeys.reply, side)
                .add(ApiKeys.position, position)
                .add(ApiKeys.type, type);

        return this
                .startRequest(Request.Method.POST, Consts.host + add, param, listener);
    }

    // 回复
    public BrinetoRequest add(long nid, String content, int side,
            Listener<BrinetoResponse> listener) {

        // Same endpoint as the longer add, but without position and type.
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.content, content).add(ApiKeys.reply, side);

        return this
                .startRequest(Request.Method.POST, Consts.host + add, param, listener);
    }

    public BrinetoRequest list(long nid, int start, int len,
            Listener<BrinetoResponse> listener) {

        // type is always 1 here; callers cannot ask for another list kind.
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.start, start).add(ApiKeys.len, len).add(ApiKeys.type, 1);

        return this.startRequest(Request.Method.GET, Consts.host + list, param, listener);
    }

    public BrinetoRequest remove(long nid, int floor,
            Listener<BrinetoResponse> listener) {
        // nid and floor together identify the comment; report below sends the same pair to another
        // path.
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.floor, floor);

        return this.startRequest(Request.Method.GET, Consts.host + remove, param, listener);
    }

    public BrinetoRequest report(long nid, int floor,
            Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.floor, floor);

        return this.startRequest(Request.Method.GET, Consts.host + report, param, listener);
    }

}
