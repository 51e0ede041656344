/*
 * Wraps the college endpoints as GET requests built through BaseApi.startRequest: matching, ranked
 * and hot lists, paged local and hot lists, lookup by id, nearby search by coordinates, keyword
 * suggestions and departments. Each method only builds its own parameters, and responses reach the
 * caller's listener. Path constants are static and built from /college, except suggest, which
 * points at /search/suggest/v2.
 */
package com.brineto.gossip.netapi;

import android.text.TextUtils;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class CollegeApi extends BaseApi {
    private static final String base = "/college";

    final static String info = base + "/info";

    final static String match = base + "/match";

    final static String nearby = base + "/nearby";

    /**
     * Not under base, so the full path is /search/suggest/v2.
     */
    final static String suggest = "/search/suggest/v2";

    final static String department = base + "/department";

    final static String topList = base + "/top/list";

    final static String listByProvince = base + "/hot/province";

    final static String local = base + "/hot/local";

    final static String hot = base + "/hot";

    public BrinetoRequest match(long cid, Listener<BrinetoResponse> listener) {
        // Copies the value stored under "loc" in ParamBuild's common parameters into the poi key,
        // so the match uses whatever location was last put there.
        ParamBuild param = ParamBuild
                .create()
                .add(ApiKeys.cid, cid)
                .add(ApiKeys.poi,ParamBuild.getCommonParams().get(ApiKeys.loc));

        return this.startRequest(Request.Method.GET, Consts.host + match, param, listener);
    }
    
    public BrinetoRequest topList(Listener<BrinetoResponse> listener) {
    	
    	ParamBuild param = ParamBuild.create();
    	return this.startRequest(Request.Method.GET, Consts.host + topList, param, listener);
    }
    
    public BrinetoRequest listByProvince(long pid, Listener<BrinetoResponse> listener) {
    	
    	ParamBuild param = ParamBuild.create().add(ApiKeys.pid, pid);
    	return this.startRequest(Request.Method.GET, Consts.host + listByProvince, param, listener);
    }
    
    public BrinetoRequest local(int start, int len, Listener<BrinetoResponse> listener) {
    	
    	// start and len page the results; start 20 with len 10 asks for the third page of ten.
    	ParamBuild param = ParamBuild.create().add(ApiKeys.start, start)
    			.add(ApiKeys.len, len);
    			
    	return this.startRequest(Request.Method.GET, Consts.host + local, param, listener);
    }
    
    public BrinetoRequest hot(int start, int len, Listener<BrinetoResponse> listener) {
    	
    	ParamBuild param = ParamBuild.create().add(ApiKeys.start, start)
    			.add(ApiKeys.len, len);
    			
    	return this.startRequest(Request.Method.GET, Consts.host + hot, param, listener);
    }


    public BrinetoRequest info(long id, Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create().add(ApiKeys.id, id);

        return this.startRequest(Request.Method.GET, Consts.host + info, param, listener);
    }
    
    public BrinetoRequest nearby(String cName,String lon, String lat, String dev, Listener<BrinetoResponse> listener) {
        // Coordinates are joined with a comma and a space: lon "116.3" and lat "39.9" give poi
        // "116.3, 39.9".
        ParamBuild param = ParamBuild.create()
        		.add(ApiKeys.poi, String.format("%s, %s", lon, lat));
        
        // areaName and dev are sent only when not null or empty, so callers without them still get
        // a valid request.
        if(!TextUtils.isEmpty(cName)){
        	param.add(ApiKeys.areaName, cName);
        }
        
        if(!TextUtils.isEmpty(dev)){
        	param.add(ApiKeys.dev, dev);
        }

        return this.startRequest(Request.Method.GET, Consts.host + nearby, param, listener);
    }
    
    public BrinetoRequest suggest(String keyWord, Listener<BrinetoResponse> listener) {
        // keyWord is sent as given, null included; no empty check is made here.
        ParamBuild param = ParamBuild.create().add(ApiKeys.keyWord, keyWord);

        return this.startRequest(Request.Method.GET, Consts.host + suggest, param, listener);
    }
    
    public BrinetoRequest department(long collegeId, Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create().add(ApiKeys.collegeId, collegeId);

        return this.startRequest(Request.Method.GET, Consts.host + department, param, listener);
    }
    
}
