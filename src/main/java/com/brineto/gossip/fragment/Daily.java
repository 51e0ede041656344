/*
 * Shows a pull-to-refresh list of hot news fetched page by page from FeedApi, and switches the
 * screen among a loading view, the list, and an empty or network-error view. onCreateView wires
 * the list and adapter, shows the loading view and calls onRefresh, which resets currentPage to 0
 * and requests the first page. Each successful response advances currentPage, sets whether more
 * can load from the server's isEnd flag, and either replaces or appends the adapter's items. The
 * empty text and the error view's reload action both restart from the loading state.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.FeedsAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.List;

public class Daily extends BaseFragment implements CustomListView.OnRefreshListener, AdapterView.OnItemClickListener {
	private FeedsAdapter adapter;
	private View parent;
	private CustomListView customListView;
	private FeedApi feedApi;
	private View loading;
	private View empty;
	/**
	 * Zero-based page index sent with each request; onRefresh resets it to 0 and each successful
	 * response adds one, so after the first page arrives the next request asks for page 1.
	 */
	private int currentPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		feedApi = new FeedApi();
		parent = inflater.inflate(R.layout.fragment_friendfeed, container, false);
		customListView = (CustomListView) parent.findViewById(R.id.list_view);
		customListView.setOnRefreshListener(this);
		customListView.setOnItemClickListener(this);

		adapter = new FeedsAdapter(this, inflater);
		customListView.setAdapter(adapter);
		// The loading view goes up before the request so the list stays hidden until the first
		// response picks the list, empty or error view; showLoading also caches the loading view
		// that later state switches hide.
		showLoading();
		onRefresh();

		return parent;
	}

	/**
	 * With refresh true the response replaces the adapter's items and ends the pull-to-refresh
	 * indicator; with false it appends them and ends the load-more indicator, so the flag must
	 * match the gesture that started the request or the other indicator keeps spinning.
	 */
	private void loadData(final boolean refresh) {
		// The adapter's start nid, a page size of 20 and currentPage are sent together.
		feedApi.hottest4Discover(adapter.getStartNid(), 20, currentPage, new BaseBrinetoListener(Daily.this) {

			@Override
			public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
				super.onRequestSucceed(request, data);
				JsonArray newsArr = data.data.getAsJsonObject().getAsJsonArray("news").getAsJsonArray();
				// When isEnd is true, setCanLoadMore(false) below turns further loading off.
				boolean isEnd = data.data.getAsJsonObject().get("isEnd").getAsBoolean();
				currentPage++;
				List<News> news = GsonHelper.fromJson(newsArr, new TypeToken<List<News>>() {
				}.getType());

				if (news == null) {
					L.e("news is null");
				} else {
					customListView.setCanLoadMore(!isEnd);
					if (refresh) {
						adapter.updateList(news);
						customListView.onRefreshComplete();
					} else {
						adapter.addList(news, customListView);
						customListView.onLoadMoreComplete();
					}

					// A count of 1 is only the adapter's extra row, so the empty message is shown
					// until at least one news item is listed.
					if (adapter.getCount() > 1) {
						showListView();
					} else {
						showEmpty(ResUtil.getString(R.string.empty_daily_feed));
					}
				}
			}

			@Override
			public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
				super.onRequestFailed(request, data);
				if (refresh) customListView.onRefreshComplete(); else customListView.onLoadMoreComplete();
				// A failure replaces the screen with the error view only when nothing is listed
				// yet (the adapter's one trailing row). Items already shown stay visible.
				if (adapter == null || adapter.getCount() < 2) {
					showLoadFailed();
				}
			}

			@Override
			public void onError(Request<BrinetoResponse> request, DescribableException error) {
				super.onError(request, error);
				// Handled like a failed response: close whichever indicator matches the request
				// kind, and show the error view only while nothing is listed.
				if (refresh) customListView.onRefreshComplete(); else customListView.onLoadMoreComplete();
				if (adapter == null || adapter.getCount() < 2) {
					showLoadFailed();
				}
			}
		});
	}

	/**
	 * Tapping the message reaches onClick's empty_text case, which reloads from page 0. The empty
	 * view is looked up once and kept in the field.
	 */
	private void showEmpty(String s) {
		if (empty == null) {
			empty = parent.findViewById(R.id.empty);
		}

		ViewUtil.setTextView(empty, R.id.empty_text, s);
		ViewUtil.setChildOnClickListener(empty, R.id.empty_text, this);
		ViewUtil.showView(empty, false);
		ViewUtil.goneView(loading, false);
		ViewUtil.goneView(customListView, false);
		ViewUtil.goneView(empty.findViewById(R.id.guide_line), false);
	}

	private void showLoadFailed() {
		if (empty == null) {
			empty = parent.findViewById(R.id.empty);
		}

		ViewUtil.setTextView(empty, R.id.empty_text, R.string.network_error);
		// The reload action restarts exactly like the first load: loading view first, then
		// onRefresh from page 0.
		View action = ViewUtil.setTextView(empty, R.id.empty_action, R.string.reload);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				onRefresh();
			}
		});

		ViewUtil.showView(action, false);
		ImageView emptyImage = (ImageView) empty.findViewById(R.id.empty_image);
		emptyImage.setImageResource(R.drawable.no_network);
		ViewUtil.showView(empty, false);
		ViewUtil.goneView(loading, false);
		ViewUtil.goneView(customListView, false);
		ViewUtil.goneView(empty.findViewById(R.id.guide_line), false);
	}

	@Override
	public void onRefresh() {
		L.i("on refresh");
		// Without a network no request is made: the indicator closes at once and, if nothing is
		// listed, the error view appears so the user can retry.
		if (SystemUtil.isNetworkAvailable()) {
			currentPage = 0;
			loadData(true);
		} else {
			ToastUtil.toastError(this, R.string.no_network);
			customListView.onRefreshComplete();
			if (adapter.getCount() < 2) showLoadFailed();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(parent, ResUtil.getString(R.string.daily_hot), R.drawable.back, 0);
	}

	private void showLoading() {
		L.i("show loading");
		if (loading == null) {
			loading = parent.findViewById(R.id.loading);
		}
		ViewUtil.showView(loading, false);
		ViewUtil.goneView(customListView, false);
		ViewUtil.goneView(empty, false);
	}

	private void showListView() {
		L.i("show listview");
		ViewUtil.showView(customListView, false);
		ViewUtil.goneView(loading, false);
		ViewUtil.goneView(empty, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		News news = (News) adapter.getItem(position - 1); // 去除HeaderView
		Bundle args = new Bundle();
		args.putLong("nid", news.getNid());
		args.putString("newsfrom", news.getFrom());
		// The detail screen gets the news id under nid and its source under newsfrom.
		startActivity(ReusingActivityHelper.builder(this).setFragment(FeedDetail.class, args).build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the title scrolls the list back to the top.
		case R.id.title:
			ViewUtil.scrollToTop(customListView);
			break;
		case R.id.empty_text:
			showLoading();
			onRefresh();
			break;
		default:
			super.onClick(v);
			break;
		}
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
