/*
 * Shows hot topics and opens a topic's tag detail on tap. Creation and each pull-to-refresh
 * request up to 1000 topics from the start, and the response replaces the adapter's contents. The
 * adapter is created and bound once, on the first successful response. A two-argument loader
 * requests from a given start and appends the results instead of replacing them.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.MoreTopicAdapter;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.model.Topic;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.TopicApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.List;

public class MoreTopic extends BaseFragment implements CustomListView.OnRefreshListener,
		AdapterView.OnItemClickListener {

	private LayoutInflater inflater;
	private MoreTopicAdapter adapter;
	private View parent;
	private CustomListView listview;
	private TopicApi topicApi;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		topicApi = new TopicApi();
		this.inflater = inflater;
		parent = inflater.inflate(R.layout.topic_list, container, false);
		listview = (CustomListView) parent.findViewById(R.id.list_view);
		listview.setOnRefreshListener(this);
		listview.setCanRefresh(true);
		listview.setOnItemClickListener(this);
		showProgress(null, R.string.loading);
		onRefresh();
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBarText(parent, ResUtil.getString(R.string.topic),
				R.drawable.back, 0);
	}

	@Override
	public void onRefresh() {
		// A single large page is requested, so the list is not paged.
		int pagesize = 1000;
		loadHotTopic(pagesize);
	}

	/**
	 * Its listener calls addTopics, so topics returned here are added to the ones already shown.
	 */
	private void loadHotTopic(int start, int len) {
		BaseApi.Listener<BrinetoResponse> hotListener = new BaseBrinetoListener(
				this) {

			@Override
			public void onRequestSucceed(Request<BrinetoResponse> request,
					BrinetoResponse data) {
				super.onRequestSucceed(request, data);
				List<Topic> topics = GsonHelper.fromJson(data.data,
						new TypeToken<List<Topic>>() {
						}.getType());
				// Both indicators are stopped before the null check, so an unparsable response
				// still ends the spinner.
				listview.onRefreshComplete();
				listview.onLoadMoreComplete();
				if (topics != null) {
					if (adapter == null) {
						adapter = new MoreTopicAdapter(inflater);
					}
					adapter.addTopics(topics);
					if (listview.getAdapter() == null) {
						listview.setAdapter(adapter);
					}
				}
			}
		};
		topicApi.hot(start, len, hotListener);
	}

	/**
	 * Always starts at 0, and its listener uses updateTopics, so each refresh replaces the list.
	 */
	private void loadHotTopic(int len) {
		BaseApi.Listener<BrinetoResponse> hotListener = new BaseBrinetoListener(
				this) {

			@Override
			public void onRequestSucceed(Request<BrinetoResponse> request,
					BrinetoResponse data) {
				super.onRequestSucceed(request, data);
				List<Topic> topics = GsonHelper.fromJson(data.data,
						new TypeToken<List<Topic>>() {
						}.getType());
				listview.onRefreshComplete();
				listview.onLoadMoreComplete();
				if (topics != null) {
					if (adapter == null) {
						adapter = new MoreTopicAdapter(inflater);
					}
					adapter.updateTopics(topics);
					if (listview.getAdapter() == null) {
						listview.setAdapter(adapter);
					}
				}
			}
		};
		topicApi.hot(0, len, hotListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle args = new Bundle();
		// The AdapterView resolves the item itself, so no position offset is applied.
		Topic t = (Topic) parent.getItemAtPosition(position);
		args.putLong("tagId", t.getTopicId());
		// TagDetail receives the topic id as "tagId" with type TOPIC, the same keys MoreCollege
		// uses with type SCHOOL.
		args.putInt("type", NewsHelper.TOPIC);
		args.putString("content", t.getContent());
		Analytics.onEvent(getActivity(), "top_list_click_hot_topic",
				new StrPair("topic_id", String.valueOf(t.getTopicId())));
		startActivity(ReusingActivityHelper.builder(this)
				.setFragment(TagDetail.class, args).build());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
