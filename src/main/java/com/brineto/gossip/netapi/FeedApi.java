/*
 * Builds the feed requests as GET calls through BaseApi.startRequest. Paging uses two styles: nid
 * with page or len, and start with len for hot. hottest, hottest4Discover, latest and inc also
 * attach a query string from the QueryHelper singleton, so results depend on its state when the
 * call is made. The three college overloads share one path and differ only in which of id and from
 * they send.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.helper.QueryHelper;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;

public class FeedApi extends BaseApi {
    /**
     * 校园新闻接口
     */
    private static final String base = "/feed";

    final String college = base + "/college/v2";
    
    final String friend = base + "/friend";

    final String follow = base + "/follow";

    final String hot = base + "/hot/news";

    final String topic = base + "/topic/news";
    
    final String daily = base + "/daily/best/v2";
    
    final String latest = base + "/latest/list";
    
    final String hottest = base + "/hottest/list";
    
    final String inc = base + "/latest/inc";

    /**
     * Pages by nid, len and page; q comes from getQueryParam at call time.
     */
    public BrinetoRequest hottest(long nid, int len, int page,
                                  Listener<BrinetoResponse> listener) {

        ParamBuild param = ParamBuild.create().add(ApiKeys.page, page).add(ApiKeys.nid, nid)
                .add(ApiKeys.len, len).add(ApiKeys.q, QueryHelper.getInstance().getQueryParam());

        return this.startRequest(Request.Method.GET, Consts.host + hottest, param, listener);
    }
    
    /**
     * Same path and parameters as hottest; only q differs, taken from getQueryParam4Discover.
     */
    public BrinetoRequest hottest4Discover(long nid, int len, int page,
            Listener<BrinetoResponse> listener) {
        
        ParamBuild param = ParamBuild.create().add(ApiKeys.page, page).add(ApiKeys.nid, nid)
                .add(ApiKeys.len, len).add(ApiKeys.q, QueryHelper.getInstance().getQueryParam4Discover());
        
        return this.startRequest(Request.Method.GET, Consts.host + hottest, param, listener);
    }
    
    public BrinetoRequest daily(Listener<BrinetoResponse> listener) {
        
        ParamBuild param = ParamBuild.create();
        
        return this.startRequest(Request.Method.GET, Consts.host + daily, param, listener);
    }
    
    public BrinetoRequest latest(long nid, long t, int len, int page,
    		Listener<BrinetoResponse> listener) {
        
        
		// Sends type 1 and the time t along with page, nid and len, so the server receives both a
		// page number and a time reference.
		ParamBuild param = ParamBuild
				.create()
				.add(ApiKeys.page, page)
				.add(ApiKeys.nid, nid)
				.add(ApiKeys.len, len)
				.add(ApiKeys.type, 1)
				.add(ApiKeys.t, t)
				.add(ApiKeys.q,
                        QueryHelper.getInstance()
                        .getQueryParam());

		return this.startRequest(Request.Method.GET, Consts.host + latest, param, listener);
	}
    
	public BrinetoRequest inc(long nid, long t,
    		Listener<BrinetoResponse> listener) {
        
        
		// Like latest but without page or len; only nid, type 1, t and the query string are sent.
		ParamBuild param = ParamBuild
				.create()
				.add(ApiKeys.nid, nid)
                .add(ApiKeys.type, 1)
				.add(ApiKeys.t, t)
				.add(ApiKeys.q,
                        QueryHelper.getInstance()
                        .getQueryParam());

		return this.startRequest(Request.Method.GET, Consts.host + inc, param, listener);
	}

    public BrinetoRequest hot(long start, int len,
            Listener<BrinetoResponse> listener) {

        // start is a long here while other list methods page by nid.
        ParamBuild param = ParamBuild.create().add(ApiKeys.start, start)
                .add(ApiKeys.len, len);

        return this.startRequest(Request.Method.GET, Consts.host + hot, param, listener);
    }

    public BrinetoRequest friend(long nid, int len,
            Listener<BrinetoResponse> listener) {

        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.len, len);

        return this.startRequest(Request.Method.GET, Consts.host + friend, param, listener);
    }

    public BrinetoRequest college(long id, long nid, int len, int from,
            Listener<BrinetoResponse> listener) {

        // Sends the college id and a from value together with nid and len.
        ParamBuild param = ParamBuild.create().add(ApiKeys.id, id)
                .add(ApiKeys.nid, nid).add(ApiKeys.len, len)
                .add(ApiKeys.from, from);

        return this.startRequest(Request.Method.GET, Consts.host + college, param, listener);
    }

    public BrinetoRequest college(long id, long nid, int len,
            Listener<BrinetoResponse> listener) {

        // Sends the college id without from.
        ParamBuild param = ParamBuild.create().add(ApiKeys.id, id)
                .add(ApiKeys.nid, nid).add(ApiKeys.len, len);

        return this.startRequest(Request.Method.GET, Consts.host + college, param, listener);
    }

    public BrinetoRequest college(long nid, int len,
            Listener<BrinetoResponse> listener) {

        // Sends no college id, only nid and len.
        ParamBuild param = ParamBuild.create().add(ApiKeys.nid, nid)
                .add(ApiKeys.len, len);

        return this.startRequest(Request.Method.GET, Consts.host + college, param, listener);
    }
    
    public BrinetoRequest follow(long nid, int len, long time,
			Listener<BrinetoResponse> listener) {

		// The paging key nid is sent together with a time value under "time".
		ParamBuild param = ParamBuild.create()
				.add(ApiKeys.nid, nid)
				.add(ApiKeys.time, time)
				.add(ApiKeys.len, len);

		return this.startRequest(Request.Method.GET, Consts.host + follow, param, listener);
	}

}
