/*
 * Base class for the network API classes: subclasses build a ParamBuild and call startRequest,
 * which wraps the caller's Listener, creates a BrinetoRequest and adds it to a lazily created
 * Volley queue. Results come back through ListenerWrap, which passes the originating request along
 * with the response, or converts a VolleyError into a DescribableException. The queue belongs to
 * one BaseApi instance, so stopAll and cancelAll only affect requests started through that same
 * object.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.VolleyHelper;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;
import com.brineto.gossip.netapi.request.RequestListener;
import com.brineto.gossip.utils.UserUtil;

public class BaseApi {
    /**
     * Callbacks receive the request as well, so a single listener can tell apart several calls it
     * started.
     */
    public interface Listener<T> {
        void onResponse(Request<T> request, T response);

        void onError(Request<T> request, DescribableException error);
    }

    private RequestQueue requestQueue;

    /**
     * Creates the queue on first use; stopAll and cancelAll check the field directly and do
     * nothing if no request was ever queued.
     */
    protected RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = VolleyHelper.newRequestQueue();
        return requestQueue;
    }

    public void addToQueue(Request<?> req) {
        getRequestQueue().add(req);
    }

    protected BrinetoRequest startRequest(String url, ParamBuild param,
            Listener<BrinetoResponse> listener) {

        // Two-argument form defaults to POST; most subclasses pass the method explicitly.
        return this.startRequest(Request.Method.POST, url, param, listener);
    }

    protected BrinetoRequest startRequest(int method, String url,
            ParamBuild param, Listener<BrinetoResponse> listener) {

        // All public paths end here with caching turned off.
        return this.startRequest(method, url, param, listener, false);
    }

    private BrinetoRequest startRequest(int method, String url,
            ParamBuild param, Listener<BrinetoResponse> listener,
            boolean shouldCache) {
        ListenerWrap<BrinetoResponse> listenerWrap = new ListenerWrap<BrinetoResponse>(
                listener);
        BrinetoRequest request = new BrinetoRequest(method, url, param,
                listenerWrap);
        // The wrapper is built before the request because the request constructor needs the
        // listener, so the request is attached afterwards; callbacks that arrive before this line
        // would pass a null request.
        listenerWrap.setRequest(request);
        request.setShouldCache(shouldCache);
        addToQueue(request);

        return request;
    }

    public class ListenerWrap<T> implements RequestListener<T> {
        private Listener<T> listener;
        private Request<T> request;

        public ListenerWrap(Listener<T> listener) {
            this.listener = listener;
        }

        public void setRequest(Request<T> request) {
            this.request = request;
        }

        @Override
        public void onResponse(T response) {
            listener.onResponse(request, response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Converts Volley's error into the app's exception type so callers handle one error
            // type.
            listener.onError(request,
                    DescribableException.createFromVolleyError(error));
        }
    }

    protected String getTocken() {
        return UserUtil.getToken();
    }

    public void stopAll() {
        if (requestQueue != null)
            requestQueue.stop();
    }

    public void cancelAll() {
        if (requestQueue != null)
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
    }
}
