/*
 * Shows the follow feed: BaseFeedsFragment drives paging and calls loadData, which here asks
 * FeedApi.follow for data. Clicks open a feed detail or a topic page. An empty result gets a
 * follow-specific message and images.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class SelectedFeedFragment extends BaseFeedsFragment {

    private FeedApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new FeedApi();
    }

    @Override
    protected void loadData(long nid, long t, int len, long time, int page, BaseBrinetoListener listener) {
        // Created again if null, so a load never finds it unset.
        if (api == null)
            api = new FeedApi();
        // Only nid, len and time are sent; t and page are not used by this feed.
        api.follow(nid, len, time, listener);
    }

    @Override
    public void update() {
        // Reloads through the base refresh.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions run one ahead of adapter indexes, so row 1 is item 0. The shifted index is
        // used for every adapter check and is passed to the detail screen.
        News news = (News) adapter.getItem(position - 1);
        if (adapter.isNormalNews(position - 1)) {
            Bundle args = new Bundle();
            args.putLong("nid", news.getNid());
            args.putString("newsfrom", news.getFrom());
            args.putInt("position", position - 1);
            // This class does not override onActivityResult, so the inherited handler receives the
            // result for request code 111.
            startActivityForResult(ReusingActivityHelper.builder(this).setFragment(FeedDetail.class, args).build(),
                    111);
        } else if (adapter.isTopic(position - 1)) {
            Bundle args = new Bundle();
            args.putLong("tagId", news.getTopicId());
            args.putInt("type", NewsHelper.TOPIC);
            // A topic page opens without waiting for a result, and other item kinds ignore the
            // click.
            startActivity(ReusingActivityHelper.builder(this).setFragment(TagDetail.class, args).build());
        }
    }

    @Override
    protected void showEmpty(String text) {
        // When noInit is set, only a toast appears. Otherwise the base empty view is shown and its
        // text and both images are replaced.
        if (noInit) {
            ToastUtil.toastError(this, R.string.follow_empty);
        } else {
            super.showEmpty(text);
            View empty = getEmptyView();
            ViewUtil.setTextView(empty, R.id.empty_text, ResUtil.getString(R.string.follow_empty));
            ((ImageView) empty.findViewById(R.id.empty_image)).setImageResource(R.drawable.follow_empty);
            ((ImageView) empty.findViewById(R.id.guide_line)).setImageResource(R.drawable.follow_guideline);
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
