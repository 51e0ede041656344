/*
 * Loads and shows the feed list for the "new" tab. The base class BaseFeedsFragment handles
 * paging, refresh and the list itself, and calls the loadData overrides here, which fetch from
 * FeedApi.latest. Pull gestures and item taps are logged to Analytics, and each tap opens a
 * different screen depending on the news type. An empty result shows only a toast while noInit is
 * set, and an invite panel otherwise. The time between onResume and onPause is reported in whole
 * seconds.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.FeedApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class NewsFeeds extends BaseFeedsFragment {

    private FeedApi api;

    /**
     * Wall-clock milliseconds stamped in onResume; onPause subtracts it to get the time the tab
     * was visible.
     */
    private long time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new FeedApi();
    }

    @Override
    protected void loadData(long nid, long t, int len, long time, int page, BaseBrinetoListener listener) {
        // Creates the api on demand when it is still null, so the request below never runs on a
        // null field.
        if (api == null) {
            api = new FeedApi();
        }
        api.latest(nid, t, len, page, listener);
    }

    @Override
    protected void loadData(long nid, long t, long time, int page, boolean refresh) {
        // refresh=true is logged as "main_pull_down" and false as "main_pull_up". Dashboards keyed
        // on these names depend on the mapping staying as it is.
        if (refresh) {
            Analytics.onEvent(getActivity(), "main_pull_down", new StrPair("tab", "new"));
        } else {
            Analytics.onEvent(getActivity(), "main_pull_up", new StrPair("tab", "new"));
        }
        super.loadData(nid, t, time, page, refresh);
    }

    @Override
    protected void showEmpty(String message) {
        // While noInit is set, only an error toast appears; otherwise the base empty view is
        // filled in with this tab's text, image and an invite button.
        if (noInit) {
            ToastUtil.toastError(this, R.string.friend_empty);
        } else {
            super.showEmpty(message);
            View empty = getEmptyView();
            ViewUtil.setTextView(empty, R.id.empty_text, ResUtil.getString(R.string.empty_text));
            ImageView imageView = (ImageView) empty.findViewById(R.id.empty_image);
            imageView.setImageResource(R.drawable.friend_empty);
            View button = ViewUtil.setTextView(empty, R.id.empty_action, R.string.invite);
            ViewUtil.showView(button, false);
            // The invite button opens SelectContacts in a reusing activity, with no arguments.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(ReusingActivityHelper.builder(NewsFeeds.this).setFragment(SelectContacts.class, null).build());
                }
            });
            // The guide line is hidden, so only the text, image and invite button remain.
            View guidline = empty.findViewById(R.id.guide_line);
            ViewUtil.goneView(guidline, false);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Always first item is Header of list, cannot be clicked.
        News news = (News) adapter.getItem(position - 1);
        //news 类型，2代表普通Feeds，3代表话题（tag），5代表公告类新闻
        switch (news.getNs()) {
            // Plain feeds open Comments through the parent fragment with request code 111, so the
            // result returns to the parent. The bundle carries the adapter index as position, e.g.
            // list row 3 is stored as 2.
            case 2:
                Analytics.onEvent(getActivity(), "main_conten_click", new StrPair("tab", "new"));

                Bundle b = new Bundle();
                b.putLong("nid", news.getNid());
                b.putString("newsfrom", news.getFrom());
                b.putInt("page", 2);
                b.putInt("position", position - 1);
                b.putSerializable("news", news);
                getParentFragment().startActivityForResult(ReusingActivityHelper.builder(this).setFragment(Comments.class, b).build(), 111);
                break;
            // Announcements open news.lp through NavHelper.openWeb, titled with the news title.
            case 5:
                Analytics.onEvent(getActivity(), "act_del_pv", new StrPair("activity", news.title));
                NavHelper.openWeb(getActivity(), news.title, news.lp);
                break;
            // Topics open TagDetail with the tag id, the TOPIC type and the title as content. Any
            // other type matches no case and the tap does nothing.
            case 3:
                Analytics.onEvent(getActivity(), "lab_del_pre_page", new StrPair("pre_page_type", "main_rcm_tag"));
                Bundle bt = new Bundle();
                bt.putLong("tagId", news.tid);
                bt.putInt("type", NewsHelper.TOPIC);
                bt.putString("content", news.title);
                startActivity(ReusingActivityHelper.builder(this).setFragment(TagDetail.class, bt).build());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks page 2 as current and restarts the visibility clock.
        currentPageHelper.setCurrentPage(2);
        time = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The duration is integer seconds, e.g. 95,400 ms since onResume is logged as "95".
        Analytics.onEvent(getActivity(),
                "s",
                new StrPair("tab", "new"),
                new StrPair("time", String.valueOf((System.currentTimeMillis() - time) / 1000)));
    }
}
