/*
 * Shows the friend tab of the feed list on top of BaseFeedsFragment: pages are fetched through
 * FeedApi.friend and handed to the listener the base class supplies. When the feed is empty,
 * either a toast is shown or the shared empty view is filled with an invite prompt that opens
 * contact selection. A tap on a normal news row opens FeedDetail for that item with request code
 * 111.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class FriendFeedFragment extends BaseFeedsFragment {

	private FeedApi api;

	public static FriendFeedFragment newInstance() {
		return new FriendFeedFragment();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		api = new FeedApi();
	}

	@Override
	protected void loadData(long nid, long t, int len, long lastRefreshTime, int pageNum, BaseBrinetoListener listener) {
		// Recreates the client if loadData is reached while api is still unset, so the request
		// never runs against a null client.
		if (api == null) {
			api = new FeedApi();
		}
		// The friend feed pages by nid and len only; t, lastRefreshTime and pageNum are
		// accepted for the shared signature but not sent.
		api.friend(nid, len, listener);
	}

	@Override
	public void update() {
		// update reloads the feed by going through the base class's pull-to-refresh path.
		onRefresh();
	}

	@Override
	protected void showEmpty(String reason) {
		// While noInit is set, only a toast is shown and the empty view is left untouched.
		if (noInit) {
			ToastUtil.toastError(this, R.string.friend_empty);
		} else {
			super.showEmpty(reason);

			View parent = getEmptyView();
			ViewUtil.setTextView(parent, R.id.empty_text, ResUtil.getString(R.string.friend_empty));
			((ImageView) parent.findViewById(R.id.empty_image)).setImageResource(R.drawable.friend_empty);
			// The invite action is made visible and opens SelectContacts in a reused activity.
			View action = ViewUtil.setTextView(parent, R.id.empty_action, R.string.invite);
			ViewUtil.showView(action, false);

			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(ReusingActivityHelper.builder(FriendFeedFragment.this)
                            .setFragment(SelectContacts.class, null).build());
				}
			});
			// The guide line that the shared empty layout contains is hidden for this tab.
			View guidLine = parent.findViewById(R.id.guide_line);
			ViewUtil.goneView(guidLine, false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is one less than the list position; for example, position 1 reads
		// adapter item 0, and the same offset is stored as "position" for the detail screen.
		News news = (News) adapter.getItem(position - 1);
		if (adapter.isNormalNews(position - 1)) {
            Bundle extras = new Bundle();
			extras.putLong("nid", news.getNid());
			extras.putString("newsfrom", news.getFrom());
			extras.putInt("position", position - 1);

			startActivityForResult(ReusingActivityHelper.builder(this)
                    .setFragment(FeedDetail.class, extras).build(), 111);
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
