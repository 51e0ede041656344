/*
 * Builds the discover screen: a search entry, six hot-college slots and up to six hot-topic tiles,
 * each opening a tag detail screen after logging analytics events. onCreateView sizes the college
 * slots to the screen width, routes clicks on search, the more links and the college slots to this
 * fragment, then loads colleges and topics. Each list is first read through Dao with a ten-minute
 * freshness cutoff; with fewer than six results, six are requested from the server, saved through
 * Dao and drawn when the response arrives. Colleges stay in a field because onClick maps slot n to
 * colleges.get(n - 1), while each topic tile carries its own listener.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.comparator.CollegeComparator;
import com.brineto.gossip.comparator.TopicComparator;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.College;
import com.brineto.gossip.model.Dao;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.Topic;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.TopicApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.Collections;
import java.util.List;

public class Discover extends BaseFragment {
	private View parent;
	private TopicApi topicApi;
	private CollegeApi collegeApi;
	/**
	 * Hot colleges in display order; null until loaded, and sorted in place by fillHotSchool so
	 * slot positions and click indexes agree.
	 */
	private List<College> colleges;

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000. Cached rows are queried with a cutoff
	 * of now minus this value.
	 */
	private static final long CACHE_TIMEOUT = 10 * 60 * 1000;
	/**
	 * Twelve tile backgrounds chosen by topic.getIndex(), so that index must lie in 0..11 or
	 * initTopicLayout throws ArrayIndexOutOfBoundsException.
	 */
	private int[] colors = new int[] { R.drawable.bg_topic_1, R.drawable.bg_topic_2, R.drawable.bg_topic_3, R.drawable.bg_topic_4,
			R.drawable.bg_topic_5, R.drawable.bg_topic_6, R.drawable.bg_topic_7, R.drawable.bg_topic_8, R.drawable.bg_topic_9,
			R.drawable.bg_topic_10, R.drawable.bg_topic_11, R.drawable.bg_topic_12 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		collegeApi = new CollegeApi();
		topicApi = new TopicApi();
		parent = inflater.inflate(R.layout.discover, container, false);

		// Sizing runs before any data arrives, so the college slots already have their final width
		// when text and images are filled.
		initImageView();

		// Clicks that come before the colleges load do nothing, because each college case in
		// onClick checks the list size first.
		ViewUtil.setChildOnClickListener(parent, new int[] { R.id.search, R.id.hot_school_more, R.id.hot_topic_more, R.id.tv_un1,
				R.id.tv_un2, R.id.tv_un3, R.id.tv_un4, R.id.tv_un5, R.id.tv_un6, R.id.iv_un1, R.id.iv_un2, R.id.iv_un3, R.id.iv_un4,
				R.id.iv_un5, R.id.iv_un6 }, Discover.this);

		initHotSchool();

		initHotTopic();
		return parent;
	}

	private void initHotSchool() {
		colleges = Dao.findAllByTimeStamp(College.class, System.currentTimeMillis() - CACHE_TIMEOUT);
		// A null result or fewer than six cached colleges triggers a fetch of six from offset 0;
		// the isEmpty test is already covered by size < 6. The response replaces the field, is
		// saved for later visits within the cache window, and is drawn by fillHotSchool.
		if (null == colleges || colleges.isEmpty() || colleges.size() < 6) {
			BaseApi.Listener<BrinetoResponse> collegeListener = new BaseBrinetoListener(this) {

				@Override
				public void onRequestSucceed(Request<BrinetoResponse> request, final BrinetoResponse data) {
					super.onRequestSucceed(request, data);
					colleges = GsonHelper.fromJson(data.data, new TypeToken<List<College>>() {
					}.getType());
					Dao.save(colleges);
					fillHotSchool();
				}
			};
			collegeApi.local(0, 6, collegeListener);
		} else {
			fillHotSchool();
		}
	}

	private void initHotTopic() {
		List<Topic> topics = Dao.findAllByTimeStamp(Topic.class, System.currentTimeMillis() - CACHE_TIMEOUT);
		// Same cache rule as the colleges: fewer than six fresh cached topics means six hot topics
		// are fetched from offset 0, saved and drawn; otherwise the cached list is drawn at once.
		if (null == topics || topics.isEmpty() || topics.size() < 6) {
			BaseApi.Listener<BrinetoResponse> hotListener = new BaseBrinetoListener(this) {

				@Override
				public void onRequestSucceed(Request<BrinetoResponse> request, final BrinetoResponse data) {
					super.onRequestSucceed(request, data);
					List<Topic> topics = GsonHelper.fromJson(data.data, new TypeToken<List<Topic>>() {
					}.getType());
					Dao.save(topics);
					fillTopicList(topics);
				}
			};
			topicApi.hot(0, 6, hotListener);
		} else {
			fillTopicList(topics);
		}
	}

	private void fillTopicList(List<Topic> topics) {
		if (null != topics && !topics.isEmpty()) {
			Collections.sort(topics, new TopicComparator());
			ImageView img1 = (ImageView) parent.findViewById(R.id.topic_iv_1);
			ImageView img2 = (ImageView) parent.findViewById(R.id.topic_iv_2);
			ImageView img3 = (ImageView) parent.findViewById(R.id.topic_iv_3);
			ImageView img4 = (ImageView) parent.findViewById(R.id.topic_iv_4);
			ImageView img5 = (ImageView) parent.findViewById(R.id.topic_iv_5);
			ImageView img6 = (ImageView) parent.findViewById(R.id.topic_iv_6);
			ImageView[] imgs = new ImageView[] { img1, img2, img3, img4, img5, img6 };

			TextView tv1 = (TextView) parent.findViewById(R.id.topic_tv_1);
			TextView tv2 = (TextView) parent.findViewById(R.id.topic_tv_2);
			TextView tv3 = (TextView) parent.findViewById(R.id.topic_tv_3);
			TextView tv4 = (TextView) parent.findViewById(R.id.topic_tv_4);
			TextView tv5 = (TextView) parent.findViewById(R.id.topic_tv_5);
			TextView tv6 = (TextView) parent.findViewById(R.id.topic_tv_6);
			TextView[] tvs = new TextView[] { tv1, tv2, tv3, tv4, tv5, tv6 };

			View layout1 = parent.findViewById(R.id.topic_layout1);
			View layout2 = parent.findViewById(R.id.topic_layout2);
			View layout3 = parent.findViewById(R.id.topic_layout3);
			View layout4 = parent.findViewById(R.id.topic_layout4);
			View layout5 = parent.findViewById(R.id.topic_layout5);
			View layout6 = parent.findViewById(R.id.topic_layout6);
			View[] layouts = new View[] { layout1, layout2, layout3, layout4, layout5, layout6 };

			// At most six tiles are filled, and only those are made visible by initTopicLayout;
			// with three topics, tiles 4 to 6 are not touched.
			int size = Math.min(6, topics.size());
			for (int i = 0; i < size; ++i) {
				initTopicLayout(topics.get(i), layouts[i], tvs[i], imgs[i], i);
			}
		}
	}

	/**
	 * sort is the tile's zero-based position; the analytics event reports sort + 1, so the first
	 * tile is reported as 1.
	 */
	private void initTopicLayout(final Topic topic, View layout, TextView textView, ImageView imageView, final int sort) {
		layout.setVisibility(View.VISIBLE);
		textView.setText(topic.getContent());
		// The image cache expiry is now plus 30 days: 30L * 24 * 60 * 60 * 1000 = 2,592,000,000
		// ms, which exceeds Integer.MAX_VALUE, so the long literal keeps the product from
		// overflowing int.
		ViewUtil.requestCacheImageWithExpiration(imageView, topic.getNewsAvatar(), R.drawable.default_topic_avatar, null,
				System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
		layout.setBackgroundResource(colors[topic.getIndex()]);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putLong("tagId", topic.getTopicId());
				args.putString("content", topic.getContent());
				args.putInt("type", NewsHelper.TOPIC);
				Analytics.onEvent(getActivity(), "lab_del_pre_page", new StrPair("pre_page_type", "explore_hot_topic"));
				Analytics.onEvent(getActivity(), "exp_click_hot_topic", new StrPair("topic_id", String.valueOf(topic.getTopicId())),
						new StrPair("topic_sort", String.valueOf(sort + 1)));
				startActivity(ReusingActivityHelper.builder(Discover.this).setFragment(TagDetail.class, args).build());
			}
		});
	}

	private void initImageView() {
		ImageView img1 = (ImageView) parent.findViewById(R.id.iv_un1);
		ImageView img2 = (ImageView) parent.findViewById(R.id.iv_un2);
		ImageView img3 = (ImageView) parent.findViewById(R.id.iv_un3);
		ImageView img4 = (ImageView) parent.findViewById(R.id.iv_un4);
		ImageView img5 = (ImageView) parent.findViewById(R.id.iv_un5);
		ImageView img6 = (ImageView) parent.findViewById(R.id.iv_un6);
		ImageView[] imgs = new ImageView[] { img1, img2, img3, img4, img5, img6 };

		TextView tv1 = (TextView) parent.findViewById(R.id.tv_un1);
		TextView tv2 = (TextView) parent.findViewById(R.id.tv_un2);
		TextView tv3 = (TextView) parent.findViewById(R.id.tv_un3);
		TextView tv4 = (TextView) parent.findViewById(R.id.tv_un4);
		TextView tv5 = (TextView) parent.findViewById(R.id.tv_un5);
		TextView tv6 = (TextView) parent.findViewById(R.id.tv_un6);
		TextView[] tvs = new TextView[] { tv1, tv2, tv3, tv4, tv5, tv6 };

		DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;

		// Each slot is 188/720 of the screen width, multiplied first in int arithmetic so the
		// ratio is not truncated to 0; on a 1080-pixel screen 1080 * 188 / 720 = 282 pixels.
		// Images are square at that size and labels take the same width with wrapped height.
		int slotWidth = screenWidth * 188 / 720;
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(slotWidth, slotWidth);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(slotWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		// One pair of LayoutParams objects is shared by all six image and label slots.
		for (int i = 0; i < 6; ++i) {
			imgs[i].setLayoutParams(imgParams);
			tvs[i].setLayoutParams(tvParams);
		}
	}

	/**
	 * An empty name or image URL leaves that slot's current text or image untouched instead of
	 * blanking it.
	 */
	private void initCollegeLayout(College college, TextView textView, ImageView imageView) {
		if (!TextUtils.isEmpty(college.getCollegeName())) {
			textView.setText(college.collegeName);
		}

		if (!TextUtils.isEmpty(college.getImg())) {
			ViewUtil.requestCacheImageWithExpiration(imageView, college.getImg(), R.drawable.default_college, null, System.currentTimeMillis()
					+ 30L * 24 * 60 * 60 * 1000);
		}
	}

	private void fillHotSchool() {
		if (null != colleges && !colleges.isEmpty()) {
			// Sorting the field itself keeps slot i and onClick's colleges.get(i) pointing at the
			// same college.
			Collections.sort(colleges, new CollegeComparator());
			TextView tv1 = (TextView) parent.findViewById(R.id.tv_un1);
			TextView tv2 = (TextView) parent.findViewById(R.id.tv_un2);
			TextView tv3 = (TextView) parent.findViewById(R.id.tv_un3);
			TextView tv4 = (TextView) parent.findViewById(R.id.tv_un4);
			TextView tv5 = (TextView) parent.findViewById(R.id.tv_un5);
			TextView tv6 = (TextView) parent.findViewById(R.id.tv_un6);
			TextView[] tvs = new TextView[] { tv1, tv2, tv3, tv4, tv5, tv6 };

			ImageView img1 = (ImageView) parent.findViewById(R.id.iv_un1);
			ImageView img2 = (ImageView) parent.findViewById(R.id.iv_un2);
			ImageView img3 = (ImageView) parent.findViewById(R.id.iv_un3);
			ImageView img4 = (ImageView) parent.findViewById(R.id.iv_un4);
			ImageView img5 = (ImageView) parent.findViewById(R.id.iv_un5);
			ImageView img6 = (ImageView) parent.findViewById(R.id.iv_un6);
			ImageView[] imgs = new ImageView[] { img1, img2, img3, img4, img5, img6 };

			// With fewer than six colleges only the first colleges.size() slots are filled.
			for (int i = 0; i < 6; ++i) {
				if (colleges.size() > i) {
					initCollegeLayout(colleges.get(i), tvs[i], imgs[i]);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Passes 0 for both icon arguments, where Daily passes a back drawable.
		setCustomActionBar(parent, ResUtil.getString(R.string.discover), 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A left click is consumed here without action rather than passed to super.onClick.
		case R.id.left:
			break;
		case R.id.search:
			Analytics.onEvent(getActivity(), "exp_click_search");
			// Search is started for a result under request code 115.
			startActivityForResult(ReusingActivityHelper.builder(this).setFragment(Search.class, null).build(), 115);
			break;
		case R.id.hot_topic_more:
			Analytics.onEvent(getActivity(), "exp_click_more_topic");
			startActivity(ReusingActivityHelper.builder(this).setFragment(MoreTopic.class, null).build());
			break;
		case R.id.hot_school_more:
			Analytics.onEvent(getActivity(), "exp_click_more_school");
			startActivity(ReusingActivityHelper.builder(this).setFragment(MoreCollege.class, null).build());
			break;
		// Slot n, by image or label, opens colleges.get(n - 1) and reports n as its position; the
		// size check skips slots that have no college.
		case R.id.iv_un1:
		case R.id.tv_un1:
			if (null != colleges && colleges.size() > 0) {
				jumpToCollege(colleges.get(0), 1);
			}
			break;
		case R.id.iv_un2:
		case R.id.tv_un2:
			if (null != colleges && colleges.size() > 1) {
				jumpToCollege(colleges.get(1), 2);
			}
			break;
		case R.id.iv_un3:
		case R.id.tv_un3:
			if (null != colleges && colleges.size() > 2) {
				jumpToCollege(colleges.get(2), 3);
			}
			break;
		case R.id.iv_un4:
		case R.id.tv_un4:
			if (null != colleges && colleges.size() > 3) {
				jumpToCollege(colleges.get(3), 4);
			}
			break;
		case R.id.iv_un5:
		case R.id.tv_un5:
			if (null != colleges && colleges.size() > 4) {
				jumpToCollege(colleges.get(4), 5);
			}
			break;
		case R.id.iv_un6:
		case R.id.tv_un6:
			if (null != colleges && colleges.size() > 5) {
				jumpToCollege(colleges.get(5), 6);
			}
			break;
		default:
			super.onClick(v);
			break;
		}

	}

	private void jumpToCollege(College c, int sort) {
		// 大学
		Bundle args = new Bundle();
		args.putLong("tagId", c.getCollegeId());
		args.putString("content", c.getCollegeName());
		// TagDetail receives the tag type (a college is SCHOOL, a topic TOPIC), tagId and content.
		args.putInt("type", NewsHelper.SCHOOL);

		// Two events are logged before the screen opens: the previous-page type, then the college
		// name with its 1-based slot number.
		Analytics.onEvent(getActivity(), "lab_del_pre_page", new StrPair("pre_page_type", "explore_hot_school"));
		Analytics.onEvent(getActivity(), "exp_click_hot_school", new StrPair("school_name", c.getCollegeName()),
				new StrPair("school_sort", String.valueOf(sort)));
		startActivity(ReusingActivityHelper.builder(this).setFragment(TagDetail.class, args).build());
	}

	@Override
	public void onResume() {
		super.onResume();
		currentPageHelper.setCurrentPage(4);
	}
}
