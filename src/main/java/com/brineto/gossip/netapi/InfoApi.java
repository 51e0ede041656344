/*
 * Builds requests for the /info endpoints plus one user contact-status endpoint. Each method
 * collects its arguments into a fresh ParamBuild and appends its path to Consts.host. It hands
 * both, with the caller's listener, to the inherited startRequest and returns the BrinetoRequest
 * it gives back. The path fields are composed from the static base and never change, so calls
 * share no mutable state.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

import java.util.Map;

/**
 * Endpoints under /info. verifyUser and feedback are POSTs (startRequest without a method); the
 * other methods here are GETs.
 */
public class InfoApi extends BaseApi {
    private static final String base = "/info";

    final String latest = base + "/latest";
    final String feedback = base + "/feedback";
    /**
     * Built from latest rather than base, so it resolves to /info/latest/status.
     */
    final String latestStatus = latest + "/status";
    final String nps = base + "/nps";
    /**
     * Does not start with base; the full path is exactly /user/contact/status.
     */
    final String shouldUploadContact = "/user/contact/status";
    final String verifyUser=base+"/user/identity";

    /**
     * Empty strings and a cid of 0 leave their keys out of the request. A null string argument
     * throws NullPointerException at its isEmpty check before any request starts.
     */
    public BrinetoRequest verifyUser(String image, long cid, String cName, String campus, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        if (!image.isEmpty())
            param.add("image", image);
        if (cid != 0)
            param.add("cid", cid);
        if (!cName.isEmpty())
            param.add("cName", cName);
        if(!campus.isEmpty())
            param.add("campus",campus);

        // The poi key takes whatever value the shared common parameters hold under loc, so the
        // request carries that same location value under the name poi.
        Map<String, String> commonParams = ParamBuild.getCommonParams();
        param.add("poi", commonParams.get("loc"));

        return startRequest(Consts.host + verifyUser, param, responseListener);
    }

    public BrinetoRequest latestStatus(String client, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("client",client);
        return startRequest(Request.Method.GET, Consts.host + latestStatus, param, responseListener);
    }

    public BrinetoRequest latest(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + latest, param, responseListener);
    }

    public BrinetoRequest feedback(String contect, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("content", contect);
        return startRequest(Consts.host + feedback, param, responseListener);
    }

    public BrinetoRequest nps(int score, Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create()
                .add("content", "contect")
                .add("score", score);
        return startRequest(Consts.host + nps, param, responseListener);
    }

    public BrinetoRequest shouldUploadContact(Listener<BrinetoResponse> responseListener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + shouldUploadContact, param, responseListener);
    }
}
