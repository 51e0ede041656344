/*
 * Builds the user-account calls of the client: each method fills a ParamBuild with its form
 * fields, appends a path to Consts.host, and hands both, with the caller's listener, to the
 * inherited startRequest. It returns the BrinetoRequest that startRequest gives back. Calls made
 * before a session exists (code, register, login, lor, ral, reset and both unionLogin forms) turn
 * needToken off, so BrinetoRequest adds no cookie header. Methods that pass Request.Method.GET
 * have their fields URL-encoded into the query by BrinetoRequest.getUrl. The rest use the
 * three-argument startRequest, which takes no explicit method. No method keeps state between
 * calls; the fields hold only the constant paths.
 */
package com.brineto.gossip.netapi;

import com.android.volley.Request;
import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.netapi.request.BrinetoRequest;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.netapi.request.ParamBuild;
import com.brineto.gossip.utils.LogCat;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused")
public class UserApi extends BaseApi {

	private static final String base = "/user";
	final String code = base + "/code";
	final String register = base + "/register";
	final String login = base + "/login";
	/**
	 * Unlike the other paths, this one is not under base, so the full URL is Consts.host plus
	 * "/tp/lor" with no /user segment.
	 */
	final String unionLogin = "/tp/lor";
	final String logout = base + "/logout";
	final String reset = base + "/reset";
	final String profile = base + "/profile";
	final String openPush = base + "/openPush";
	final String closePush = base + "/closePush";
	final String contact = base + "/contact";
	final String changepwd = base + "/changepwd";
	final String detail = base + "/profile/detail";
	final String local = base + "/local";
	final String lor = base + "/lor";
	final String ral = base + "/ral";

	/**
	 * 帐号状态
	 */
	final String status = base + "/verify/status";
	
	final String level = base + "/level";

	/**
	 * 查看用户等级
	 * @param listener
	 * @return
	 */
	public BrinetoRequest level( Listener<BrinetoResponse> listener){
		// An empty builder still gains the common device fields when BrinetoRequest reads it, so
		// this GET carries them in its sorted query, e.g.
		// host/user/level?av=2.4.0&client=android&cv=…
		ParamBuild param = ParamBuild.create();
		return startRequest(Request.Method.GET, Consts.host + level, param, listener);
	}
	
	
	/**
	 * 忘记密码接口
	 * 
	 * @param name
	 * @param pwd
	 * @param code
	 * @param listener
	 * @return
	 */
	public BrinetoRequest ral(String name, String pwd, String code, Listener<BrinetoResponse> listener) {
		// The new password goes under "npwd", the same key reset uses, and no cookie is sent
		// because this runs while logged out.
		ParamBuild param = ParamBuild.create().add("name", name).add("npwd", pwd).add("code", code).needToken(false);
		return startRequest(Consts.host + ral, param, listener);
	}

	/**
	 * 登录接口
	 * 
	 * @param name
	 * @param pwd
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public BrinetoRequest lor(String name, String pwd, String code, Listener<BrinetoResponse> listener) throws UnsupportedEncodingException {
		ParamBuild param = ParamBuild.create().add("name", name).add("pwd", pwd).add("code", code).needToken(false);
		// The common device fields are sent twice: once as the query string from
		// getCommonUrlParams and once in the form body, because ParamBuild.get merges them into
		// the posted map as well. getCommonUrlParams is where the declared
		// UnsupportedEncodingException comes from.
		return startRequest(Consts.host + lor + ParamBuild.getCommonUrlParams(), param, listener);
	}

	/**
	 * 获取验证码接口
	 *
	 * @param phoneNum
	 * @param listener
	 * @return
	 */
	public BrinetoRequest code(String phoneNum, Listener<BrinetoResponse> listener) {
		// Only the phone number is sent; the overload below adds a channel field, and both post to
		// the same path.
		ParamBuild param = ParamBuild.create().add("name", phoneNum).needToken(false);
		return startRequest(Consts.host + code, param, listener);
	}

	/**
	 * 获取验证码接口
	 * 
	 * @param phoneNum
	 * @param channel
	 * @param listener
	 * @return
	 */
	public BrinetoRequest code(String phoneNum,String channel, Listener<BrinetoResponse> listener) {
		ParamBuild param = ParamBuild.create().add("name", phoneNum).add("channel", channel).needToken(false);
		return startRequest(Consts.host + code, param, listener);
	}
	
	/**
	 * 注册接口
	 * 
	 * @param name
	 * @param pwd
	 * @param code
	 * @param listener
	 * @return
	 */
	public BrinetoRequest register(String name, String pwd, String code, Listener<BrinetoResponse> listener) throws UnsupportedEncodingException {
		ParamBuild param = ParamBuild.create().add("name", name).add("pwd", pwd).add("code", code).needToken(false);
		// Same URL shape as lor: the common fields follow the path as a query string, so callers
		// must handle UnsupportedEncodingException.
		return startRequest(Consts.host + register + ParamBuild.getCommonUrlParams(), param, listener);
	}

	/**
	 * 用户登录接口
	 * 
	 * @param name
	 *            手机号
	 * @param pwd
	 *            密码
	 * @param listener
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public BrinetoRequest login(String name, String pwd, Listener<BrinetoResponse> listener) throws UnsupportedEncodingException {
		ParamBuild param = ParamBuild.create().add("name", name).add("pwd", pwd).needToken(false);
		// Sends only name and pwd, with no code field, to the login path; the URL again carries
		// the common query string.
		return startRequest(Consts.host + login + ParamBuild.getCommonUrlParams(), param, listener);
	}
    
	public BrinetoRequest unionLogin(String openId, int type, Listener<BrinetoResponse> listener) throws UnsupportedEncodingException{
		 // The int type passes through String.valueOf, so 2 is sent as "2"; the full URL is logged
		 // before the request is started.
		 ParamBuild param = ParamBuild.create().add("openId", openId).add("type", type).needToken(false);
		 LogCat.L.i(Consts.host + unionLogin + ParamBuild.getCommonUrlParams());
		 return startRequest(Consts.host + unionLogin + ParamBuild.getCommonUrlParams(), param, listener);
	}
	
	public BrinetoRequest unionLogin(String openId, String sign, Listener<BrinetoResponse> listener) throws UnsupportedEncodingException {
		 // This form sends a sign field instead of type; both forms post to the same /tp/lor URL
		 // with the common query string, and this one also logs the openId.
		 ParamBuild param = ParamBuild.create().add("openId", openId).add("sign", sign).needToken(false);
		 LogCat.L.i("UnionLogin ------> " + Consts.host + unionLogin + ParamBuild.getCommonUrlParams());
		 LogCat.L.i("UnionLogin ------> " + "openId : " + openId);
		 return startRequest(Consts.host + unionLogin + ParamBuild.getCommonUrlParams(), param, listener);
	}
	
	
    
	/**
	 * 获取当前用户的基本信息
	 * @param listener
	 * @return
	 */
	public BrinetoRequest local(Listener<BrinetoResponse> listener) {
		ParamBuild param = ParamBuild.create();
		return startRequest(Request.Method.GET, Consts.host + local, param, listener);
	}
	
	/**
	 * 用户登出接口
	 * 
	 * @param listener
	 * @return
	 */
	public BrinetoRequest logout(Listener<BrinetoResponse> listener) {
		ParamBuild param = ParamBuild.create();
		// Logout is a GET that keeps needToken on, so the stored session cookie is attached to it.
		return startRequest(Request.Method.GET, Consts.host + logout, param, listener);
	}

	/**
	 * 重置密码接口
	 * 
	 * @param name
	 * @param pwd
	 * @param code
	 * @param listener
	 * @return
	 */
	public BrinetoRequest reset(String name, String pwd, String code, Listener<BrinetoResponse> listener) {
		// reset and ral send identical fields and differ only in path.
		ParamBuild param = ParamBuild.create().add("name", name).add("npwd", pwd).add("code", code).needToken(false);
		return startRequest(Consts.host + reset, param, listener);
	}

	/**
	 * 完善资料
	 * 
	 * @param collegeId
	 *            学校ID
	 * @param did
	 *            系ID
	 * @param role
	 *            角色
	 * @param listener
	 * @return
	 */
	public BrinetoRequest profile(long collegeId, int did, int role, boolean initProfile, Listener<BrinetoResponse> listener) {
		// collegeId is a long and the other ids are ints; all become decimal strings through
		// ParamBuild.add.
		ParamBuild param = ParamBuild.create().add("collegeId", collegeId).add("did", did).add("role", role);
		if (initProfile) {
			// The extra "from"=1 field is added only when initProfile is true; otherwise the
			// server receives just the three ids.
			param.add("from", 1);
		}
		return startRequest(Consts.host + profile, param, listener);
	}

	/**
	 * 开启推送
	 * 
	 * @param userId
	 * @param listener
	 * @return
	 */
	public BrinetoRequest openPush(String userId, Listener<BrinetoResponse> listener) {
		// The argument is sent under the key "pid"; openPush and closePush differ only in path.
		ParamBuild param = ParamBuild.create().add("pid", userId);
		return startRequest(Request.Method.GET, Consts.host + openPush, param, listener);
	}

	/**
	 * 关闭推送
	 * 
	 * @param userId
	 * @param listener
	 * @return
	 */
	public BrinetoRequest closePush(String userId, Listener<BrinetoResponse> listener) {
		ParamBuild param = ParamBuild.create().add("pid", userId);
		return startRequest(Request.Method.GET, Consts.host + closePush, param, listener);
	}
	


	/**
	 * 获取资料详情
	 * 
	 * @param listener
	 * @return
	 */
	public BrinetoRequest detail(Listener<BrinetoResponse> listener) {
		ParamBuild param = ParamBuild.create();
		return startRequest(Request.Method.GET, Consts.host + detail, param, listener);
	}

	/**
	 * 上传通讯录
	 * 
	 * @param sign
	 * @param contacts
	 * @param listener
	 * @return
	 */
	public BrinetoRequest uploadContact(String sign, String contacts, Listener<BrinetoResponse> listener) {
		// contacts is one prebuilt string, sent as the contact field next to sign; this call keeps
		// the session cookie.
		ParamBuild param = ParamBuild.create().add("contact", contacts).add("sign", sign);
		return startRequest(Consts.host + contact, param, listener);
	}

	/**
	 * 修改密码接口
	 * 
	 * @param old
	 * @param pwd
	 * @param listener
	 * @return
	 */
	public BrinetoRequest changePassword(String old, String pwd, Listener<BrinetoResponse> listener) {
		// The old password goes under "pwd" and the new one under "npwd", matching the keys that
		// login and reset use.
		ParamBuild param = ParamBuild.create().add("pwd", old).add("npwd", pwd);
		return startRequest(Consts.host + changepwd, param, listener);
	}

	
	/**
	 * 用户验证状态
	 */
	public BrinetoRequest getVerifyStatus(Listener<BrinetoResponse> listener) {
        ParamBuild param = ParamBuild.create();
        return startRequest(Request.Method.GET, Consts.host + status, param, listener);
	}
	
}
