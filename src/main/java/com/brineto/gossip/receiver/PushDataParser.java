package com.brineto.gossip.receiver;

import com.google.gson.Gson;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.Message;

import java.io.Serializable;

public class PushDataParser {

	/**
	 * @return <p>
	 *         <b>type = 0</b> hot news<br>
	 *         <b>type = 1</b> comments<br>
	 *         <b>type = 2</b> reply<br>
	 *         <b>type = 3</b> private message<br>
	 *         <b>type = 4</b> wake up the silent man<br>
	 *         </p>
	 */
	public static PushData parse(String msg) {
		return GsonHelper.fromJson(msg, PushData.class);
	}

	/**
	 * Values equal the ordinals of the matching AppPushType constants; keep both in step.
	 */
	public interface PushDataType {
		final int hot_news = 0;
		final int comment = 1;
		final int reply = 2;
		final int private_message = 3;
		final int wakeup = 4;
	}

	public static class Data extends Message {
		private static final long serialVersionUID = 8407430234385338734L;
		public long nid;
		public int floor;
		public long tid;
		public String lp; // 运营活动，url
		public String at;

		public int tType; // 标签类别
		public int verified; // 【用于个人中心认证提醒】 2:通过  3:驳回

		/**
		 * A JSON round trip yields a plain Message instead of a Data instance, for saving and for
		 * the listener.
		 */
		public Message convertToMessage() {
			Gson gson = new Gson();
			return GsonHelper.fromJson(gson.toJson(this), Message.class);
		}
	}

	/**
	 * Serializable so it can travel as an Intent extra and inside a PendingIntent.
	 */
	public static class PushData implements Serializable {
		private static final long serialVersionUID = 1732002219676369959L;
		public int type;
		public String title;
		public String msg;
		public Data data;
	}
}
