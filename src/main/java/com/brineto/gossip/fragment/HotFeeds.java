/*
 * Shows the hot tab of the feed list on top of BaseFeedsFragment, fetching pages through
 * FeedApi.hottest with the page number. Every pull down or pull up, item tap and visit length is
 * reported to Analytics tagged with tab "hot". onResume stamps the start time and onPause reports
 * the elapsed seconds, so the two must run in pairs. A tap on a normal row opens Comments for that
 * item, with page 3 matching the current page set on resume.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class HotFeeds extends BaseFeedsFragment {

	private FeedApi api;
	/**
	 * Wall-clock milliseconds taken in onResume and read in onPause to compute the visit duration.
	 */
	private long time;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		api = new FeedApi();
	}

	@Override
	protected void loadData(long nid, long t, int len, long lastRefreshTime, int pageNum, BaseBrinetoListener listener) {
		if (api == null) {
			api = new FeedApi();
		}
		// Unlike the friend feed, this request also sends pageNum.
		api.hottest(nid, len, pageNum, listener);
	}
	
	@Override
	protected void loadData(long nid, long t, long lastRefreshTime, int pageNum, boolean refresh) {
		if (refresh) {
			Analytics.onEvent(getActivity(), "main_pull_down", new StrPair("tab", "hot"));
		} else {
			Analytics.onEvent(getActivity(), "main_pull_up", new StrPair("tab", "hot"));
		}
		super.loadData(nid, t, lastRefreshTime, pageNum, refresh);
	}

	@Override
	protected void showEmpty(String reason) {
		if (noInit) {
			// In the noInit state only a toast is shown, and it reuses the friend_empty text.
			ToastUtil.toastError(this, R.string.friend_empty);
		} else {
			super.showEmpty(reason);

			View parent = getEmptyView();
			// The empty view reuses the friend_empty image but takes its text from empty_text, and
			// it gets an invite action that opens SelectContacts.
			ViewUtil.setTextView(parent, R.id.empty_text, ResUtil.getString(R.string.empty_text));
			((ImageView) parent.findViewById(R.id.empty_image)).setImageResource(R.drawable.friend_empty);
			View action = ViewUtil.setTextView(parent, R.id.empty_action, R.string.invite);
			ViewUtil.showView(action, false);

			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    HotFeeds.this.startActivity(ReusingActivityHelper.builder(HotFeeds.this)
                            .setFragment(SelectContacts.class, null).build());
				}
			});
			View guidLine = parent.findViewById(R.id.guide_line);
			ViewUtil.goneView(guidLine, false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Analytics.onEvent(getActivity(), "main_conten_click", new StrPair("tab", "hot"));

		// The list position is one ahead of the adapter index, so position 4 reads adapter item 3.
		News news = (News) adapter.getItem(position - 1);
		if (adapter.isNormalNews(position - 1)) {
            Bundle arg = new Bundle();
			arg.putLong("nid", news.getNid());
			arg.putString("newsfrom", news.getFrom());
			// Page 3 is the same value this tab sets as the current page in onResume.
			arg.putInt("page", 3);
			arg.putInt("position", position - 1);
			arg.putSerializable("news", news);
			
			// The activity is started through the parent fragment, so the result with request code
			// 111 is delivered to that parent's onActivityResult rather than to this fragment.
			getParentFragment().startActivityForResult(ReusingActivityHelper.builder(this)
                    .setFragment(Comments.class, arg).build(), 111);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this tab as page 3 each time it becomes visible.
		currentPageHelper.setCurrentPage(3);
		
		// 统计时间
		time = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		//统计时间
		Analytics.onEvent(getActivity(), "main_duration", new StrPair("tab", "hot"), new StrPair("time", String.valueOf((System.currentTimeMillis() - time)/1000)));
	}
	
}
