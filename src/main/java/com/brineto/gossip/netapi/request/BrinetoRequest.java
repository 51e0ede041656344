/*
 * Adapts a ParamBuild into a Volley request that yields a BrinetoResponse. Volley reads the URL,
 * headers and body through the overrides here. GET and DELETE get the parameters as a query
 * string, other methods send them through getParams, and getHeaders adds the session cookie unless
 * the builder turned needToken off. Each network reply first passes its headers to
 * UserUtil.saveCookie; its body is then decoded, parsed into the response envelope and handed to
 * the listener.
 */
package com.brineto.gossip.netapi.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.UserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Request wrapper.
 *
 */
public class BrinetoRequest extends Request<BrinetoResponse> {

	private final RequestListener<BrinetoResponse> listener;
	private final ParamBuild paramBuild;

	/**
	 * Default POST BrinetoRequest.
	 * @param url
	 * @param params
	 * @param listener
	 */
	public BrinetoRequest(String url, ParamBuild params, RequestListener<BrinetoResponse> listener) {
		this(Method.POST, url, params, listener);
	}

	/**
	 * @param method
	 * @param url
	 * @param params
	 * @param listener
	 */
	public BrinetoRequest(int method, String url, ParamBuild params, RequestListener<BrinetoResponse> listener) {
		super(method, url, listener);
		this.listener = listener;
		paramBuild = params;
		// The timeout starts at 10 s with up to 2 retries. Volley adds timeout × multiplier on
		// each retry, so with 1f the attempts wait 10 s, 20 s and 40 s.
		setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 2, 1f));
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		try {
			Map<String, String> param;
			if (paramBuild == null) {
				// A null builder gives a null map, which Volley treats as no body.
				param = null;
			} else {
				param = paramBuild.get();
				// only the keys are logged, values may hold passwords
				LogCat.L.i("requtst url : ", getUrl(), "\n post params : ", param.keySet());
			}
			return param;
		} catch (Exception e) {
			LogCat.L.e(e);
			// Any failure while building the map, including the signing-related checked exceptions
			// that ParamBuild.get declares, is reported to Volley as an AuthFailureError.
			throw new AuthFailureError("session out of date");
		}
	}

	@Override
	protected Response<BrinetoResponse> parseNetworkResponse(NetworkResponse response) {
		Response<BrinetoResponse> result;
		try {
			// Cookies are saved before the body is parsed, so they are kept even when parsing then
			// fails.
			UserUtil.saveCookie(response.headers);

			// The charset comes from the Content-Type header through HttpHeaderParser.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			LogCat.L.i("requtst url : ", getUrl(), "\n", jsonString);
			BrinetoResponse res = BrinetoResponse.parse(jsonString);
			result = Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (Exception e) {
			// Both catch branches produce a ParseError, which Volley sends to the error side of
			// the listener given to super.
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(BrinetoResponse response) {
		// Only successful parses reach this point; the same listener object also serves as the
		// error listener.
		listener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (paramBuild != null && paramBuild.needToken()) {
			Map<String, String> map = new HashMap<String, String>();
			UserUtil.setCookie(map);
			// Super's headers are merged after the cookie, so on a key clash the entry from
			// super.getHeaders wins.
			map.putAll(super.getHeaders());
			return map;
		} else {
			return super.getHeaders();
		}
	}

	@Override
	public String getUrl() {
		// The query is rebuilt on every call from the builder's current map, including the common
		// fields that get() merges in.
		String query = encodeParameters(paramBuild, getParamsEncoding());
		String url;
		switch (getMethod()) {
		case Method.DELETE:
		case Method.GET:
			// An empty or null query leaves the URL unchanged; otherwise host/user/level becomes
			// host/user/level?av=2.4.0&client=android&…&, keeping the trailing '&' that
			// encodeParameters leaves.
			url = TextUtils.isEmpty(query) ? super.getUrl() : String.format("%s?%s", super.getUrl(), query);
			break;
		default:
			url = super.getUrl();
			break;
		}
		return url;
	}

	private String encodeParameters(ParamBuild builder, String paramsEncoding) {
		Map<String, String> params;
		try {
			params = builder.get();
		} catch (Exception e) {
			// A null builder makes get() throw, so null is returned and getUrl falls back to the
			// bare URL.
			return null;
		}
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with an empty key or value are dropped, so a field whose value is ""
				// never reaches the query.
				if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
					continue;
				}
				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
				encodedParams.append('&');
			}
			return encodedParams.toString();
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
		}
	}
}
