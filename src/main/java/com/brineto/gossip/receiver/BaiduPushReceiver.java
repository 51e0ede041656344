/*
 * Receives callbacks from the Baidu Frontia push SDK and logs them. On bind it passes the user and
 * channel identifiers to BaiduPushHelper.bindServer. A non-empty message payload is parsed by
 * PushDataParser and handed to PushDataDispatcher.dispatch, which chooses between in-app delivery
 * and a notification. Tag callbacks do nothing.
 */
package com.brineto.gossip.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.brineto.gossip.helper.BaiduPushHelper;
import com.brineto.gossip.utils.LogCat;

import java.util.List;

public class BaiduPushReceiver extends FrontiaPushMessageReceiver {

	private LogCat L = LogCat.createInstance(this);

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		L.i(errorCode, "appid : ", appid, " userid: ", userId, " channelId : ", channelId, " requestId : ", requestId);
		// The identifiers are forwarded whatever errorCode is reported; errorCode only goes to the
		// log.
		BaiduPushHelper.bindServer(userId, channelId);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		L.i("onUnbind errorCode : ", errorCode);
		L.i("onUnbind requestId : ", requestId);
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		L.i("message ", message);
		L.i("custom : ", customContentString);
		
		// Empty or null payloads are skipped. Any exception from parsing or dispatch is caught and
		// logged, so it never escapes the SDK callback.
		if(!TextUtils.isEmpty(message)){
			try{
				PushDataParser.PushData data = PushDataParser.parse(message);
				PushDataDispatcher.dispatch(data);
			}catch (Exception e) {
				L.e(e);
			}
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		L.i("onNotificationClicked message ", description);
		L.i("onNotificationClicked custom : ", customContentString);
	}

}
