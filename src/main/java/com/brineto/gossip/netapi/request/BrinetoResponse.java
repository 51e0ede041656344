/*
 * Holds the server's reply envelope, parsed by Gson into a numeric code, a message and a raw data
 * element that callers decode later. handleErrorCode turns any code other than ok into feedback
 * for the user. Most codes show a fixed toast, the session codes log the user out, and two codes
 * open a confirm dialog that can start another screen. A static counter shared by all calls tracks
 * repeated wrong-password replies.
 */
package com.brineto.gossip.netapi.request;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.brineto.gossip.R;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.Profile;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.netapi.ApiCode;
import com.brineto.gossip.model.BaseData;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;

public class BrinetoResponse extends BaseData {

	private static final long serialVersionUID = -6073725400323313558L;

	public int code;
	public String msg;
	/**
	 * Kept as a raw JsonElement so each caller can map it to its own model type.
	 */
	public JsonElement data;

	public static BrinetoResponse parse(String jsonString) throws Exception {
		return GsonHelper.fromJson(jsonString, BrinetoResponse.class);
	}
	
	
	public static final int news_not_exist = 206;
	
	/**
	 * 连续密码错误次数
	 */
	private static int errorCount = 0;
	
	/**
	 * @param context
	 * @param data
	 */
	public static void handleErrorCode(Context context, BrinetoResponse data) {
		// data must be non-null; the ok code produces no feedback.
		switch (data.code) {
		case ApiCode.ok:
			break;
		case ApiCode.upyun_upload_failed:
			ToastUtil.toastError(context, R.string.image_server_error);
			break;
		case 101:
			ToastUtil.toastError(context, R.string.phone_error);
			break;
		case 103:
			ToastUtil.toastError(context, R.string.invalid_pin_code);
			break;
		case 102 : 
			// Starting from 0, the first three 102 replies show password_error and raise the count
			// to 3. The fourth shows forget_password and resets it to 0, so the cycle repeats
			// every four replies.
			if (errorCount >= 3) {
				ToastUtil.toastError(context, R.string.forget_password);
				errorCount = 0;
			} else {
				ToastUtil.toastError(context, R.string.password_error);
				errorCount++;
			}
			break;
		case 104:
		case 105:{
			ToastUtil.toastError(context, R.string.session_out_of_date);
			// keep the phone number across the forced logout
			String phone = UserUtil.getUserPhone();
			UserUtil.logout(App.get(), true);
			UserUtil.saveUserPhone(phone);
			break;
		}
		case 106:
			ToastUtil.toastError(context, R.string.no_permition);
			break;
		case 107:
			ToastUtil.toastError(context, R.string.phone_error);
			break;
		case 108:
			ToastUtil.toastError(context, R.string.user_block);
			break;
		case 109:
			ToastUtil.toastError(context, R.string.phone_error);
			break;
		case 111:
			ToastUtil.toastError(context, R.string.password_error);
			break;
		case 112:
			ToastUtil.toastError(context, R.string.cannot_modify);
			break;
		case 113:
				// Confirming runs the base callback's onPositive first, then opens the Profile
				// screen with init_profile=true in its arguments.
				DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
					@Override
					public void onPositive(DialogInterface dialog) {
						super.onPositive(dialog);
						Bundle args = new Bundle();
						args.putBoolean("init_profile", true);
						context.startActivity(ReusingActivityHelper.builder(context).setFragment(Profile.class, args).build());
					}
				};
				DialogUtils.showConfirm(context, ResUtil.getString(R.string.cancel), ResUtil.getString(R.string.tag_complete_sure), callback);
			break;
		case 114:
			// Unlike case 113, this onPositive does not call super, and CheckIdentity is started
			// with null arguments.
			DialogUtils.ConfirmCallback verifyCallback = new DialogUtils.BaseConfirmCallback() {
				@Override
				public void onPositive(DialogInterface dialog) {
					context.startActivity(ReusingActivityHelper.builder(context).setFragment(CheckIdentity.class, null).build());
				}
			};
			DialogUtils.showConfirm(context, ResUtil.getString(R.string.cancel), ResUtil.getString(R.string.tag_verify_college_create_new_sure), verifyCallback);
			break;
		case 201:
			ToastUtil.toastError(context, R.string.invalid_input);
			break;
		case 202:
			ToastUtil.toastError(context, R.string.let_message_fly);
			break;
		case 203:
			// Codes 203 and 207 toast through the application context instead of the one passed
			// in.
			ToastUtil.toastError(App.get(), R.string.reportSucceed);
			break;
		case news_not_exist:
			ToastUtil.toastError(context, R.string.news_not_exist);
			break;
		case 207:
			ToastUtil.toastError(App.get(), R.string.follow_limit);
			break;
		case 208:
			ToastUtil.toastError(context, R.string.comment_not_exist);
			break;
		case 209:
			ToastUtil.toastError(context, R.string.tag_not_exist);
			break;
		case 210:
		case 211:
            // These codes show the server's own msg text instead of a local string.
            ToastUtil.toastError(context, data.msg);
			break;		
		case 301:
		case 401:
		case 402:
			ToastUtil.toastError(context, R.string.server_error);
			break;
		default:
			// Unlisted codes show the generic text plus the number, e.g. code 999 gives the
			// unknow_error string followed by "  code:999".
			ToastUtil.toastError(context, ResUtil.getString(R.string.unknow_error) + "  code:" + data.code);
		}
	}
}
