/*
 * Lists a news item's comments in pages of 50, with pull-to-refresh and automatic load-more, and
 * lets the user reply to, report or delete comments. The news item arrives serialized in the
 * arguments. Refresh rebuilds the adapter from the first page, while load-more appends from the
 * adapter's last floor. Taps open the Comments screen with a floor and index. Long presses offer
 * report, plus delete when getJt() is positive, and each choice is confirmed by a dialog before
 * the comment API is called.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.AllCommentAdapter;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.CommentApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class AllComment extends BaseFragment implements 
			CustomListView.OnRefreshListener, CustomListView.OnLoadMoreListener, View.OnClickListener,
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Read from the "news" argument. Every request uses its id, so the argument has to be present
	 * before onCreateView starts the first refresh.
	 */
	private News news;
	
	/**
	 * Replaced by a new instance on each successful refresh. Load-more and the item handlers use
	 * it, so they expect a refresh to have succeeded first.
	 */
	private AllCommentAdapter adapter;
	
	private LayoutInflater inflater;
	
	/**
	 * Page size shared by refresh and load-more requests.
	 */
	private final int pageLength = 50;
	
	private CustomListView listView;
	private View parent;
	
	private CommentApi commentApi;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Created before onRefresh below, which uses it at once.
		commentApi = new CommentApi();
		this.inflater = inflater;
		parent = inflater.inflate(R.layout.all_comment, container, false);

		if (getArguments() != null)
			news = (News)getArguments().getSerializable("news");

		ViewUtil.setChildOnClickListener(parent, new int[]{ R.id.reply }, this);
		
		listView = (CustomListView) parent.findViewById(R.id.list_view);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		listView.setCanRefresh(true);
		listView.setCanLoadMore(true);
		listView.setAutoLoadMore(true);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// Loads the first page immediately; the list's pull gesture calls this same method later.
		onRefresh();

		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(parent, ResUtil.getString(R.string.feed_detail), R.drawable.back, 0);
	}

	@Override
	public void onRefresh() {
		// Offset 0 always fetches the first page.
		commentApi.list(news.getNid(), 0, pageLength, new BaseBrinetoListener(this) {
						@Override
						public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
							super.onRequestSucceed(request, data);
							List<Comment> cms = parseComment(data);
							boolean isEnd = false;
							// isEnd is optional in the response. When it is absent, the list
							// assumes more pages exist.
							if (data.data != null && data.data.getAsJsonObject() != null && data.data.getAsJsonObject().get("isEnd") != null)
								isEnd = data.data.getAsJsonObject().get("isEnd").getAsBoolean();
							// A fresh adapter discards earlier pages, so a refresh replaces the
							// list rather than merging into it.
							adapter = new AllCommentAdapter(inflater, news.getNid(), getActivity());
							listView.setAdapter(adapter);
							adapter.addComments(cms);
							listView.onRefreshComplete();
							// Load-more is switched off once the server reports the last page.
							listView.setCanLoadMore(!isEnd);
							hideLoadingComment();
						}

						@Override
						public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
							super.onRequestFailed(request, data);
							listView.onRefreshComplete();
							// the news no longer exists: close the page shortly after
							if (206 == data.code) {
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										finish(Activity.RESULT_OK, null);
									}
								}, 1000);
							}
						}

						@Override
						public void onError(Request<BrinetoResponse> request, DescribableException error) {
							super.onError(request, error);
							listView.onRefreshComplete();
							// A transport error closes the page at once, unlike a server failure,
							// which only stops the refresh indicator.
							finish();
						}
		});
	}

	@Override
	public void onLoadMore() {
		// Continues from the floor of the last loaded comment, which is passed as the start
		// offset.
		loadMore(adapter.getLastCommentFloor(), pageLength);
	}

	private void loadMore(int start, int pageLength) {
		// 请求网络

		L.i("load more ", start);
		BaseBrinetoListener l = new BaseBrinetoListener(this) {
			@Override
			public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
				super.onRequestSucceed(request, data);
				List<Comment> cms = parseComment(data);
				boolean isEnd = false;
				if (data.data != null && data.data.getAsJsonObject() != null && data.data.getAsJsonObject().get("isEnd") != null)
					isEnd = data.data.getAsJsonObject().get("isEnd").getAsBoolean();
				// Appends to the existing adapter instead of replacing it.
				adapter.addComments(cms);
				listView.onLoadMoreComplete();
				listView.setCanLoadMore(!isEnd);
				hideLoadingComment();
			}

			@Override
			public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
				super.onRequestFailed(request, data);
				// Only the footer state is reset. Load-more stays enabled, so the next scroll
				// retries.
				listView.onLoadMoreComplete();
			}

			@Override
			public void onError(Request<BrinetoResponse> request, DescribableException error) {
				super.onError(request, error);
				listView.onLoadMoreComplete();
			}
		};

		commentApi.list(news.getNid(), start, pageLength, l);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Analytics.onEvent(getActivity(), "feed_com_click_reply");
		Comment comment = (Comment)adapter.getItem(position);
		// The index passed on is the list position minus one; for example, row 3 yields index 2.
		replyComment(comment.getFloor(), position-1);
	}
	
	/**
	 * Opens the Comments screen with the news, the target floor and the list index. The reply
	 * button passes floor 0 and index -1 for a new comment.
	 */
	private void replyComment(int floor, int index) {
		Bundle args = new Bundle();
		args.putSerializable("news", news);
		args.putInt("floor", floor);
		args.putInt("index", index);
		args.putInt("commentsFrom", 1);
		// Request code 111 tags the result coming back from the reply screen.
		startActivityForResult(ReusingActivityHelper.builder(this)
                .setFragment(Comments.class, args)
                .build(),
				111);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Comment comment = (Comment)adapter.getItem(position);
		String [] items ;
		// Copied to a final local so the dialog callback can read it.
		final int p = position;
		// Report is always item 0, so which == 1 can only occur when the delete entry was added.
		if (comment.getJt() > 0){
			items = new String[]{
					getString(R.string.report),
					getString(R.string.delete)
			};
		}else{
			items = new String[]{
					getString(R.string.report)
			};
		}
		DialogUtils.showItemsDialog(getActivity(), null, items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case 0:
								Analytics.onEvent(getActivity(), "feed_com_click_comment_report");
								reportComment(comment);
								break;
							case 1:
								Analytics.onEvent(getActivity(), "feed_com_click_commen_remove");
								removeComment(comment, p);
								break;
						}
					}
				});
		// Returning true consumes the long press so it does not also count as a click.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				listView.setSelection(0);
				break;
			case R.id.reply:
				Analytics.onEvent(getActivity(), "feed_com_click_add_comment");
				this.replyComment(0,-1);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	private void hideLoadingComment(){
		ViewUtil.goneView(parent.findViewById(R.id.loading), false);
	}

	private List<Comment> parseComment(BrinetoResponse data){
		List<Comment> comments = null;
		// Missing data yields an empty list rather than null. Otherwise GsonHelper turns the
		// "comments" array into a List<Comment>.
		if (data != null && data.data != null){
			JsonElement commentsJson = ((JsonObject)data.data).get ("comments");
			comments = GsonHelper.fromJson(commentsJson, new TypeToken<List<Comment>>() {}.getType());
		}else{
			comments = new ArrayList<Comment>();
		}
		return comments;
	}

	private void reportComment(final Comment comment){
		DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
			@Override
			public void onPositive(DialogInterface dialog) {
				super.onPositive(dialog);
				showProgress(null, null);
				// The server identifies the comment by news id and floor.
				commentApi.report(news.getNid(), comment.getFloor(), new BaseBrinetoListener(AllComment.this){
					@Override
					public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
						super.onRequestSucceed(request, data);
						ToastUtil.toast(AllComment.this, R.string.reportSucceed);
					}
				});
			}
			@Override
			public String getPositiveHint() {
				return getString(R.string.sure);
			}

			@Override
			public String getNegativeHint() {
				return getString(R.string.ohno);
			}
		};
		DialogUtils.showConfirm(getActivity(), null, getString(R.string.sure_report), callback);
	}

	private void removeComment(final Comment comment, final int position){
		DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback(){
			@Override
			public void onPositive(DialogInterface dialog) {
				super.onPositive(dialog);
				showProgress(null, null);
				commentApi.remove(news.getNid(), comment.getFloor(), new BaseBrinetoListener(AllComment.this){
					@Override
					public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
						super.onRequestSucceed(request, data);
						// On success the local comment count drops by one, and the row is removed
						// at position minus one, the same shift used when replying.
						news.setCommentCount(news.getCommentCount() - 1);
						adapter.removeItem(position - 1);
					}
				});
			}
			@Override
			public String getPositiveHint() {
				return getString(R.string.sure);
			}

			@Override
			public String getNegativeHint() {
				return getString(R.string.ohno);
			}
		};
		DialogUtils.showConfirm(getActivity(), null, getString(R.string.sure_delete), callback);
	}
}
