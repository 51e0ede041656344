/*
 * Builds requests for the /news endpoints, most of which take a single nid. Every method makes a
 * fresh ParamBuild and adds its arguments. It then concatenates Consts.host with one of the path
 * fields and returns the BrinetoRequest from the inherited startRequest. The nested CType
 * interface holds the integer codes a caller can pass as ctype to add.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

/**
 * Endpoints under /news. shareCount and both add overloads are POSTs (startRequest without a
 * method); the other methods are GETs.
 */
public class NewsApi extends BaseApi {
    private static final String base = "/news";

    final String add = base + "/add/v2";
    final String view = base + "/view/v2";
    final String best = base + "/view/best/v2";
    final String like = base + "/like";
    final String dislike = base + "/dislike";
    final String report = base + "/report";
    final String remove = base + "/remove";
    final String delete = base + "/delete";
    final String shareInfo = base + "/shareInfo";
    /**
     * This path has an extra segment, /news/share/count, unlike the flat /news/shareInfo path.
     */
    final String shareCount = base + "/share/count";

    /**
     * Constant holder: interface fields are implicitly public static final, so CType.text,
     * CType.html and CType.image are the values 0, 1 and 2.
     */
    public interface CType {
        int text = 0;
        int html = 1;
        int image = 2;
    }

    /**
     * Takes a primitive long nid, unlike the Long used by the GET methods, so it cannot receive
     * null.
     */
    public BrinetoRequest shareCount(long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Consts.host + shareCount, param, responseListener);
    }

    /**
     * Differs from the overload below only by the extra tagIds argument, which is sent under the
     * singular key tagId. Both target the same /news/add/v2 URL.
     */
    public BrinetoRequest add(String content, int ctype, String img, int bg, String city, String tagIds, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("content", content)
                .add("ctype", ctype)
                .add("img", img)
                .add("bg", bg)
                .add("city", city)
                .add("tagId", tagIds);
        return startRequest(Consts.host + add, param, responseListener);
    }

    /**
     * Sends the same keys in the same order as the overload above, minus tagId.
     */
    public BrinetoRequest add(String content, int ctype, String img, int bg, String city, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("content", content)
                .add("ctype", ctype)
                .add("img", img)
                .add("bg", bg)
                .add("city", city);
        return startRequest(Consts.host + add, param, responseListener);
    }

    /**
     * nid is a boxed Long here and in the single-item methods below. from is sent only by this
     * overload; the two-argument view omits it.
     */
    public BrinetoRequest view(Long nid, int from, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid)
                .add("from", from);
        return startRequest(Request.Method.GET, Consts.host + view, param, responseListener);
    }

    public BrinetoRequest view(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + view, param, responseListener);
    }

    /**
     * Takes no arguments; the request differs from a plain view only in its URL,
     * /news/view/best/v2.
     */
    public BrinetoRequest best(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + best, param, responseListener);
    }

    /**
     * like, dislike, report, remove, delete and shareInfo all share one shape: a lone nid and a
     * GET to their own path, so they differ only in URL.
     */
    public BrinetoRequest like(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + like, param, responseListener);
    }

    public BrinetoRequest dislike(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + dislike, param, responseListener);
    }

    public BrinetoRequest report(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + report, param, responseListener);
    }

    public BrinetoRequest remove(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + remove, param, responseListener);
    }

    public BrinetoRequest delete(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + delete, param, responseListener);
    }

    public BrinetoRequest shareInfo(Long nid, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("nid", nid);
        return startRequest(Request.Method.GET, Consts.host + shareInfo, param, responseListener);
    }
}
