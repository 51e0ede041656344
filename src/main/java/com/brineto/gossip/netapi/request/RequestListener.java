/*
 * Joins Volley's success and error callbacks in one listener, plus a setter that receives the
 * request.
 */
package com.brineto.gossip.netapi.request;

import com.android.volley.Request;
import com.android.volley.Response;

public interface RequestListener<T> extends Response.Listener<T>, Response.ErrorListener {
	void setRequest(Request<T> request);
}
