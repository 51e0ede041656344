/*
 * Turns parsed push payloads into in-app delivery or system notifications, and turns a tapped
 * notification into navigation inside MainActivity. dispatch saves private messages and gives them
 * to the registered PushListener when its cid matches. All other pushes, and unmatched messages,
 * go through notifyForDispatchReceiver, which checks login, notification settings and quiet hours
 * before notify posts one notification per type. A tap broadcasts to PushDispatchReceiver, which
 * calls sendDataToMainActivity, and handleDispatch then recognises that intent by its code extra
 * and opens the matching screen. The static notifications and notifyCounts arrays keep per-type
 * totals between notify calls, and handleDispatch, remove and clear reset them.
 */
package com.brineto.gossip.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brineto.gossip.R;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.FeedDetail;
import com.brineto.gossip.fragment.MessageCenter;
import com.brineto.gossip.fragment.Profile;
import com.brineto.gossip.fragment.TagDetail;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.helper.NotificationHelper;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.receiver.PushDataParser.PushData;
import com.brineto.gossip.receiver.PushDataParser.PushDataType;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.UserUtil.MessageSettingsData;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class PushDataDispatcher {

	/**
	 * Push types are decoded by ordinal: the payload's integer type picks the constant at that
	 * position. The order of these constants therefore fixes the wire values, and the first five
	 * line up with PushDataType 0 to 4; for example private_message 3 is CONVERSATION_MESSAGE.
	 */
	public enum AppPushType {
		HOT_FEED, // 热点
		COMMENT, // 评论
		REPLY, // 回复
		CONVERSATION_MESSAGE, // 有人和你说悄悄话
		AWAKE_USER_24, // 唤醒用户－24小时
		AWAKE_USER_48_HOT_SUGGEST, // 唤醒用户－48小时热点
		AWAKE_USER_48_DAILY_BEST, // 唤醒用户－48小时推荐
		HOT_TAG, // 有热门话题
		OPERATION_ACTIVITY, // 活动运营
		UPDATE_REMIND, // 应用升级提示
		BAN_REMIND, // 用户被禁言提醒
		VERIFY_REMIND; // 已通过认证

		/**
		 * Indexes values() directly, so an ord outside 0 to 11 throws
		 * ArrayIndexOutOfBoundsException instead of returning null.
		 */
		public static AppPushType valueOf(int ord) {
			return AppPushType.values()[ord];
		}
	}

	/**
	 * Extra key under which the Serializable PushData travels through both the notification
	 * broadcast and the MainActivity intent.
	 */
	static final String push_dispath_data = "push_dispath_data";

	/**
	 * Every payload is logged and counted as a receive_push analytics event. Only private messages
	 * get the in-app path; every other type goes straight to the notification path.
	 */
	public static void dispatch(PushData data) {
		LogCat.L.e("dispatch data ", data.data);
		Analytics.onEvent(App.get(), "receive_push", new StrPair("type", String.valueOf(data.type)));
		switch (data.type) {
		case PushDataType.private_message:
			handlePrivateMessage(data);
			break;
		default:
			notifyForDispatchReceiver(data);
			break;
		}
	}

	private static void handlePrivateMessage(PushData data) {
		Message m = data.data.convertToMessage();
		// The message is saved before routing, so it is stored whether the listener shows it or it
		// ends up as a notification.
		m.save();

		boolean messageDispached = false;
		if (listenerRef != null) {
			PushListener l = listenerRef.get();
			// In-app delivery needs a live listener whose conversation id equals the payload cid,
			// and then no notification is posted. Example: a listener cid "42" with a payload cid
			// "42" calls onMessage, while a payload cid "7" falls through to the notification.
			if (l != null && TextUtils.equals(data.data.cid, l.getCid())) {
				l.onMessage(m);
				messageDispached = true;
			}
		}

		if (!messageDispached) {
			notifyForDispatchReceiver(data);
		}
	}

	/**
	 * Held weakly so that this static field does not keep the registered screen alive. Once the
	 * screen is collected, get() returns null and messages fall back to notifications. Only one
	 * listener is held at a time.
	 */
	private static WeakReference<PushListener> listenerRef;

	/**
	 * Passing null drops the current listener; any other value replaces it.
	 */
	public static void setPushListener(PushListener listener) {
		if (listener == null) {
			if (listenerRef != null) {
				listenerRef.clear();
			}
			listenerRef = null;
		} else {
			listenerRef = new WeakReference<PushListener>(listener);
		}
	}

	/**
	 * Posts nothing for logged-out users or when new-message notifications are turned off in the
	 * user's message settings.
	 */
	private static void notifyForDispatchReceiver(PushData data) {
		if (!UserUtil.isLogin()) {
			return;
		}

		MessageSettingsData settings = UserUtil.getMessageSettings();
		if (!settings.newMessageNotify) {
			return;
		}

		// Quiet hours run from 23:00 to 07:59 local time: hour 23 or hour 7 returns early, and
		// hour 8 goes on to notify.
		if (settings.donotDistub) { // 夜间免扰
			Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.CHINA);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			if (hours >= 23 || hours < 8) {
				return;
			}
		}
		Context context = App.get();
		// The tap target is a broadcast to PushDispatchReceiver, not an activity, and it carries
		// the whole PushData as an extra.
		Intent start = new Intent(context, PushDispatchReceiver.class);
		start.putExtra(push_dispath_data, data);

		notify(data, start);
		// This runs after the notification is already posted. A type beyond the enum's range
		// throws here.
		if (AppPushType.valueOf(data.type) == AppPushType.VERIFY_REMIND) {
			if (App.get() != null && App.get().getmHandler(0) != null) {
				Pref.get("my_count_setting").put(UserUtil.getUserPhone(), false);
				App.get().getmHandler(0).sendEmptyMessage(7);
			}
		}
	}

	/**
	 * Reached from the notification broadcast. It brings MainActivity to the top, reusing an
	 * existing instance and clearing activities above it, and tags the intent with the code that
	 * handleDispatch checks.
	 */
	static void sendDataToMainActivity(PushData data) {
		if (!UserUtil.isLogin()) {
			return;
		}

		Context context = App.get();
		Intent start = new Intent(context, MainActivity.class);
		start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		start.putExtra("code", push_dispath);
		start.putExtra(push_dispath_data, data);
		context.startActivity(start);
	}

	private static final int push_dispath = 19860314;

	/**
	 * Returns false for a null intent, or for one whose code is absent or different, since the
	 * default never matches. Callers can then fall through to their normal handling. Any
	 * recognised push is consumed and returns true, even when its branch opens nothing.
	 */
	public static boolean handleDispatch(MainActivity main, Intent intent) {
		if (intent == null) {
			return false;
		}
		int code = intent.getIntExtra("code", 19860313);
		if (code != push_dispath) {
			return false;
		}
		PushData data = (PushData) intent.getSerializableExtra(push_dispath_data);
		// A tap means the user has seen the pushes, so all per-type totals restart and the next
		// notification counts from one.
		notifications.clear();
		notifyCounts.clear();
		LogCat.L.i("handle dispach data with type ", data.type);

		switch (AppPushType.valueOf(data.type)) {
		case AWAKE_USER_24: {
			Analytics.onEvent(main, "click_push", new StrPair("type", "awake_user_24"));
			main.setTabPage(0);
			break;
		}
		case AWAKE_USER_48_HOT_SUGGEST: {
			Analytics.onEvent(main, "click_push", new StrPair("type", "awake_user_48_hot_suggest"));
			main.setTabPage(0, 1);
			break;
		}
		case AWAKE_USER_48_DAILY_BEST: {
			Analytics.onEvent(main, "click_push", new StrPair("type", "awake_user_48_daily_best"));
			Bundle args = new Bundle();
			args.putBoolean("isBest", true);
			Intent detailIntent = ReusingActivityHelper.builder(main).setFragment(FeedDetail.class, args).build();
			main.startActivity(detailIntent);
			break;
		}
		// Comment and reply pushes only navigate when they carry a positive nid. With nid 0
		// nothing opens and no click event is recorded.
		case COMMENT:
			if (data.data.nid > 0) {
				Analytics.onEvent(main, "click_push", new StrPair("type", "comment"), new StrPair("nid", String.valueOf(data.data.nid)));
				openMessageCenter(main);
			}
			break;
		case CONVERSATION_MESSAGE:
			Analytics.onEvent(main, "click_push", new StrPair("type", "conversation_message"));
			main.setTabPage(2);
			break;
		case HOT_FEED:
			if (data.data.nid > 0) {
				Analytics.onEvent(main, "click_push", new StrPair("type", "hot_feed"), new StrPair("nid", String.valueOf(data.data.nid)));
				openNews(main, data);
			}
			break;
		case HOT_TAG: {
			Analytics.onEvent(main, "click_push", new StrPair("type", "hot_tag"), new StrPair("tagId", String.valueOf(data.data.tid)), new StrPair("tType", String.valueOf(data.data.tType)));
			Bundle args = new Bundle();
			args.putLong("tagId", data.data.tid);
			args.putInt("type", data.data.tType);
			main.startActivity(ReusingActivityHelper.builder(main).setFragment(TagDetail.class, args).build());
			break;
		}
		case OPERATION_ACTIVITY:
			Analytics.onEvent(main, "click_push", new StrPair("type", "operation_activity"), new StrPair("lp", data.data.lp));
			// An empty activity title falls back to the sys_activity string resource, and lp is
			// the page address in both cases.
			if (TextUtils.isEmpty(data.data.at)) {
				NavHelper.openWeb(main, ResUtil.getString(R.string.sys_activity), data.data.lp);
			} else {
				NavHelper.openWeb(main, data.data.at, data.data.lp);
			}
			break;
		case REPLY:
			if (data.data.nid > 0) {
				Analytics.onEvent(main, "click_push", new StrPair("type", "reply"), new StrPair("nid", String.valueOf(data.data.nid)));
				openMessageCenter(main);
			}
			break;
		case UPDATE_REMIND:
			Analytics.onEvent(main, "click_push", new StrPair("type", "update_remind"));
			main.checkUpdate();
			break;
		case BAN_REMIND: {
			Analytics.onEvent(main, "click_push", new StrPair("type", "ban_remind"));
			main.setTabPage(2);
			break;
		}
		case VERIFY_REMIND: {
			openVerifyUser(main, data.data.verified);
			break;
		}
		default:
			Analytics.onEvent(main, "click_push", new StrPair("type", "default"));
			main.setTabPage(0);
			break;
		}

		return true;
	}

	/**
	 * Only verified values 2 and 3 open a dedicated screen; any other value lands on the first
	 * tab.
	 */
	private static void openVerifyUser(MainActivity context, int verified) {
		switch (verified) {
		case 2:
			context.startActivity(ReusingActivityHelper.builder(context).setFragment(Profile.class, null).build());
			break;
		case 3:
			context.startActivity(ReusingActivityHelper.builder(context).setFragment(CheckIdentity.class, null).build());
			break;
		default:
			context.setTabPage(0);
			break;
		}
	}

	private static void openMessageCenter(Context context) {
		context.startActivity(ReusingActivityHelper.builder(context).setFragment(MessageCenter.class, null).build());
	}

	private static void openNews(Context context, PushData data) {
		Bundle arguments = new Bundle();
		arguments.putLong("nid", data.data.nid);
		arguments.putInt("from", 1);
		arguments.putInt("floor", data.data.floor);
		Intent detailIntent = ReusingActivityHelper.builder(context).setFragment(FeedDetail.class, arguments).build();

		context.startActivity(detailIntent);
	}

	@SuppressWarnings("unused")
	private static void openCollege(MainActivity main, PushData data) {
		long cid = 0;
		try {
			cid = Long.parseLong(data.data.cid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cid == 0) {
			return;
		}
		main.setTabPage(1, 0);

		Bundle args = new Bundle();
		args.putLong("tagId", cid);
		args.putInt("type", NewsHelper.SCHOOL);
		main.startActivity(ReusingActivityHelper.builder(main).setFragment(TagDetail.class, args).build());
	}

	/**
	 * Per raw type integer: the set of distinct nids seen, and the number of pushes since the last
	 * reset. notify builds its summary text from both.
	 */
	private static SparseArray<Set<Long>> notifications = new SparseArray<Set<Long>>();
	private static SparseArray<Integer> notifyCounts = new SparseArray<Integer>();

	/**
	 * Drops the totals for each given type, so that type's next notification starts again at a
	 * count of one. Types with no entry are ignored.
	 */
	public static void remove(int... type) {
		for (int t : type) {
			if (notifications != null) {
				notifications.remove(t);
			}
			if (notifyCounts != null) {
				notifyCounts.remove(t);
			}
		}
	}

	public static void clear() {
		if (notifications != null) {
			notifications.clear();
		}
		if (notifyCounts != null) {
			notifyCounts.clear();
		}
	}

	/**
	 * Adds this payload to its type's totals, then replaces that type's notification with a
	 * summary. The type is also the notification id and the PendingIntent request code, so each
	 * type shows at most one notification. FLAG_UPDATE_CURRENT makes a tap carry the latest
	 * payload.
	 */
	public static void notify(PushData data, Intent resultIntent) {
		Set<Long> nidList = notifications.get(data.type);
		if (nidList != null) {
			nidList.add(data.data.nid);
		} else {
			nidList = new HashSet<Long>();
			nidList.add(data.data.nid);
		}
		// An existing set is changed in place, but a new one must be stored; append writes the
		// entry in either case.
		notifications.append(data.type, nidList);

		Integer count = notifyCounts.get(data.type);
		if (count != null) {
			count++;
		} else {
			count = 1;
		}
		// Integer is immutable, so count++ makes a new object that must be written back. Without
		// this write every notification would report a count of one.
		notifyCounts.append(data.type, count);

		Context context = App.get();

		Bitmap btm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification).setContentTitle(data.title);
		StringBuilder builder = new StringBuilder();
		// Only comment, reply and private_message get a summary. Example: comments on nids 5, 5
		// and 9 leave a set of size 2 and a count of 3, so the text names 2 boards and 3 comments.
		// A single distinct nid uses the shorter form.
		switch (data.type) {
		case PushDataType.comment:
			if (nidList.size() == 1) {
				builder.append("你在涂鸦版上收到了");
			} else {
				builder.append("你在").append(nidList.size()).append("块涂鸦版上收到了");
			}
			builder.append(count).append("条评论");
			mBuilder.setContentText(builder.toString());
			mBuilder.setTicker(builder.toString());
			break;
		case PushDataType.reply:
			if (nidList.size() == 1) {
				builder.append("你在涂鸦版上收到了");
			} else {
				builder.append("你在").append(nidList.size()).append("块涂鸦版上收到了");
			}
			builder.append(count).append("条回复");
			mBuilder.setContentText(builder.toString());
			mBuilder.setTicker(builder.toString());
			break;
		// For private messages the set counts distinct nid values, and the text reports them as
		// senders.
		case PushDataType.private_message: {
			if (nidList.size() == 1) {
				builder.append("你收到了");
			} else {
				builder.append("你收到了").append(nidList.size()).append("人发送的");
			}
			builder.append(count).append("个小纸条");
			mBuilder.setContentText(builder.toString());
			mBuilder.setTicker(builder.toString());
			break;
		}
		default:
			// Other types show the server-supplied msg unchanged.
			mBuilder.setContentText(data.msg);
			mBuilder.setTicker(data.msg);
			break;
		}
		mBuilder.setLargeIcon(btm);
		mBuilder.setAutoCancel(true);
		mBuilder.setVibrate(new long[] { 100, 200, 100, 300 });

		PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, data.type, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = NotificationHelper.getNotificationManager();
		mNotificationManager.cancel(data.type);

		mNotificationManager.notify(data.type, mBuilder.build());
		if (App.get() != null && App.get().getmHandler(0) != null) {
			App.get().getmHandler(0).sendEmptyMessage(1);
		}
	}

}
