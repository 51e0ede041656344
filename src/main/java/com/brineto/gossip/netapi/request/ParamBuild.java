/*
 * Collects the form fields of one API call in a key-sorted map and, when the map is read, merges
 * in a fixed set of device and client fields. Those fields are cached once per process for request
 * bodies, and also rebuilt as a URL query string for the calls that put them in the path. A flag
 * tells BrinetoRequest whether to attach the session cookie.
 */
package com.brineto.gossip.netapi.request;

import android.os.Build;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ParamBuild {

	public static ParamBuild create() {
		ParamBuild pb = new ParamBuild();
		// create is the only place the map is set, so an instance made with the implicit
		// constructor has a null map and add would throw. The TreeMap keeps keys sorted, so query
		// strings come out in alphabetical key order.
		pb.param = new TreeMap<String, String>();
		return pb;
	}

	/**
	 * Defaults to true, so every request carries the cookie unless the caller turns it off.
	 */
	private boolean needToken = true;

	private Map<String, String> param;

	public ParamBuild needToken(boolean need) {
		needToken = need;
		return this;
	}

	public boolean needToken() {
		return needToken;
	}

	public ParamBuild add(String key, Object value) {
		// Values pass through String.valueOf, so numbers become decimal text and a null becomes
		// the text "null"; a repeated key keeps the last value.
		param.put(key, String.valueOf(value));
		return this;
	}

	public Map<String, String> get() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, NoSuchProviderException,
			IOException {
		// Merges into and returns the live map, so a common field overwrites any caller field with
		// the same key.
		param.putAll(getCommonParams());
		return param;
	}

	public static Map<String, String> getCommonParams() {
		// Built on first use and then cached for the process, so device values that change later
		// are not picked up.
		if (commonPrarams == null) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("client", "android");
			param.put("cv", SystemUtil.getVersoinName());
			param.put("av", "2.4.0");
			param.put("vendor", ResUtil.getString(R.string.channel));
			param.put("mac", SystemUtil.getLocalMacAddress());
			param.put("imei", SystemUtil.getImei());
			param.put("uuid", SystemUtil.getAndroidId());
			param.put("ptype", SystemUtil.getDeviceType());
			param.put("os", String.valueOf(Build.VERSION.SDK_INT));
			commonPrarams = param;
		}
		return commonPrarams;
	}

	private static Map<String, String> commonPrarams;

	public static String getCommonUrlParams() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		builder.append("?");

		builder.append("client").append("=").append("android");
		builder.append("&");

		builder.append("cv").append("=").append(SystemUtil.getVersoinName());
		builder.append("&");

		builder.append("av").append("=").append("2.4.0");
		builder.append("&");

		builder.append("vendor").append("=").append(ResUtil.getString(R.string.channel));
		builder.append("&");

		builder.append("mac").append("=").append(SystemUtil.getLocalMacAddress());
		builder.append("&");

		builder.append("imei").append("=").append(SystemUtil.getImei());
		builder.append("&");

		builder.append("uuid").append("=").append(SystemUtil.getAndroidId());
		builder.append("&");

		// Only ptype is URL-encoded; the other values are appended exactly as returned.
		builder.append("ptype").append("=").append(URLEncoder.encode(SystemUtil.getDeviceType(), "UTF-8"));
		builder.append("&");

		builder.append("os").append("=").append(Build.VERSION.SDK_INT);
		// The result has no trailing '&', e.g. "?client=android&cv=…&os=28" on SDK level 28.
		return builder.toString();
	}
}
